/*
 * Checks ApplicationState's start-up under Robolectric, which creates the application and runs its
 * onCreate before the test body. The test then asserts the first-open flag, app name and version
 * code, device id, stored advertising id, the Facebook SDK, the "App is opened" analytics log and
 * the country lookup by IP. Next it follows the foreground flag through an activity's lifecycle.
 * It then calls onCreate again for a signed-in user to see the account sync, and drives the crash
 * handler. TestSupport provides the backend and the waitFor polling.
 */
package com.belmetor.money.make.cash;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.util.AppUtils;
import com.belmetor.money.make.cash.util.DeviceUtils;
import com.belmetor.money.make.cash.util.Settings;
import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static com.belmetor.money.make.cash.TestSupport.backend;
import static com.belmetor.money.make.cash.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStateTest {

    /** What ApplicationState.onCreate sets up on the first start, then on a signed-in user's next start. */
    @Test
    public void appStart() throws Exception {
        final ApplicationState app = (ApplicationState) RuntimeEnvironment.getApplication();
        // The expected version code is read from the package manager, so the check does not depend
        // on a build number.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);

        assertTrue(ApplicationState.isFirstOpen());
        assertEquals(app.getPackageName(), ApplicationState.appName);
        assertEquals(String.valueOf(info.versionCode), ApplicationState.appVersionCode);
        assertEquals("0123456789ABCDEF", DeviceUtils.getDeviceID());
        assertTrue(Settings.getInstance().contains("google_aid"));
        assertTrue(FacebookSdk.isInitialized());
        boolean opened = false;
        // Every Analytics log line is scanned, because other messages may come after the opened
        // one.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) opened |= item.msg.contains("App is opened");
        assertTrue(opened);

        // The stored country is WORLDWIDE, so the country comes by IP (localhost is US) and is toasted.
        waitFor(() -> "US".equals(User.getInstance().getCountryCode()) && "US".equals(ShadowToast.getTextOfLatestToast()));

        // A plain Activity is enough, since the flag follows its resume and pause.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(ApplicationState.isAppOnFront);
        screen.pause();
        assertFalse(ApplicationState.isAppOnFront);

        // The next start of a signed-in user: the first-open flag flips and the account is synced.
        final String email = TestSupport.signedInUser();
        // The default handler is swapped for one that records what it receives, so the test can
        // see that uncaughtException hands the crash on. The finally block puts the previous
        // handler back for later tests.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
        try {
            // A second onCreate replays start-up with a signed-in user stored, which flips
            // first-open and starts the account sync.
            app.onCreate();
            assertFalse(ApplicationState.isFirstOpen());
            // The sync answers on another thread, so the test polls until the account has a
            // version before comparing it with the full app version.
            waitFor(() -> backend().account(email).appVersion != null);
            assertEquals(AppUtils.getFullAppVersion(app), backend().account(email).appVersion);

            // The crash handler stores the time and hands the crash on.
            RuntimeException crash = new RuntimeException("crash");
            app.uncaughtException(Thread.currentThread(), crash);
            // Only the key's presence is checked, since the stored time depends on the clock.
            assertTrue(Settings.getInstance().contains(ApplicationState.LAST_TIME_CRASH_KEY));
            assertSame(crash, handedOn[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}

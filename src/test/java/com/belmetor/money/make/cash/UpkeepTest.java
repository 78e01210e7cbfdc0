package com.belmetor.money.make.cash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belmetor.money.make.cash.TestSupport.Answer;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.network.ResponseHandlerBase;
import com.belmetor.money.make.cash.network.request.get.RequestBlacklistFraudApps;
import com.belmetor.money.make.cash.network.request.get.RequestGetOffers;
import com.belmetor.money.make.cash.network.request.get.RequestHighCrLinks;
import com.belmetor.money.make.cash.network.request.get.RequestWithdrawMethods;
import com.belmetor.money.make.cash.network.request.post.RequestCreateAction;
import com.belmetor.money.make.cash.network.request.post.RequestForgotPassword;
import com.belmetor.money.make.cash.network.request.post.RequestGoogleSignIn;
import com.belmetor.money.make.cash.receiver.ConnectionChangeReceiver;
import com.belmetor.money.make.cash.util.DeviceUtils;
import com.belmetor.money.make.cash.util.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.Function;

import static android.os.Looper.getMainLooper;
import static com.belmetor.money.make.cash.TestSupport.backend;
import static com.belmetor.money.make.cash.TestSupport.deliverPush;
import static com.belmetor.money.make.cash.TestSupport.installPackage;
import static com.belmetor.money.make.cash.TestSupport.notificationManager;
import static com.belmetor.money.make.cash.TestSupport.signedInUser;
import static com.belmetor.money.make.cash.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpkeepTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final User user = User.getInstance();

    @Before
    public void countryByIp() {
        // The start-up country lookup answers first, so it does not land in the middle of a test.
        waitFor(() -> "US".equals(user.getCountryCode()));
    }

    @After
    public void tokenNotExpired() {
        // The expired flag lives in the User singleton, beyond this test's settings.
        user.setAccessTokenAsExpired(false);
    }

    /** A stale token is refreshed; a failed refresh signs out, keeping country and device id. */
    @Test
    public void sessionUpkeep() {
        final String email = signedInUser();
        final String device = DeviceUtils.getDeviceID();

        backend().expireAccessToken(email);
        final Answer stale = new Answer();
        user.getBalance(app, stale);
        waitFor(() -> stale.done);
        assertEquals("Unauthenticated.", stale.error);
        waitFor(() -> user.getAccessToken().equals(backend().account(email).accessToken) && !user.isAccessTokenExpired());
        assertEquals(backend().account(email).refreshToken, user.getRefreshToken());

        backend().account(email).refreshToken = "revoked";
        backend().expireAccessToken(email);
        user.getBalance(app, null);
        waitFor(() -> !user.isSynced() && "".equals(user.getAccessToken()) && "US".equals(user.getCountryCode())
                && device.equals(DeviceUtils.getDeviceID()));
        // Both the executor and the refresh handler sign out; let the second answer land too.
        Answer settle = new Answer();
        user.sendResetLink(app, "nobody@example.com", settle);
        waitFor(() -> settle.done && !user.isSynced() && "US".equals(user.getCountryCode())
                && device.equals(DeviceUtils.getDeviceID()));
    }

    /** Sign-out (RequestSignOut): a blocked account in PostBalance is signed out by force and keeps its money; a plain sign-out does not. */
    @Test
    public void signOutKeeps() {
        String email = signedInUser();
        String device = DeviceUtils.getDeviceID();
        backend().credit(email, 3.5, 0);
        backend().account(email).blocked = true;
        final Answer balance = new Answer();
        user.getBalance(app, balance);
        waitFor(() -> balance.done && !user.isSynced());
        assertTrue(balance.values.isEmpty());
        waitFor(() -> user.getMoney() == 3.5);
        assertEquals("US", user.getCountryCode());
        assertEquals(device, DeviceUtils.getDeviceID());

        signedInUser();
        device = DeviceUtils.getDeviceID();
        user.setMoney(2.0);
        final Answer out = new Answer();
        user.signOut(app, false, out);
        waitFor(() -> out.done);
        assertFalse(user.isSynced());
        assertEquals(0.0, user.getMoney(), 0);
        assertEquals("US", user.getCountryCode());
        assertEquals(device, DeviceUtils.getDeviceID());
    }

    /** ResponseHandlerBase: errorMessage, else error_description, else ""; text that is not JSON is passed on. */
    @Test
    public void errorMessages() {
        final Answer unknown = new Answer();
        user.sendResetLink(app, "nobody@example.com", unknown);
        waitFor(() -> unknown.done);
        assertEquals("We can't find a user with that email address.", unknown.error);

        assertEquals("First", failWith("{\"errorMessage\":\"First\",\"error_description\":\"Second\"}"));
        assertEquals("Second", failWith("{\"error_description\":\"Second\"}"));
        assertEquals("", failWith("{\"message\":\"Other\"}"));
        assertEquals("", failWith("{\"errorMessage\":null}"));
        assertEquals("{\"code\":7}", failWith("{\"error_description\":{\"code\":7}}"));
        assertEquals(app.getString(R.string.no_connection_error), failWith(app.getString(R.string.no_connection_error)));
    }

    /** Replies that cannot be read (empty, not an object, no "data") go to failure handling: the listener's error. */
    @Test
    public void unreadableReplies() {
        RequestBlacklistFraudApps fraud = new RequestBlacklistFraudApps();
        fraud.new ResponseHandler(app, fraud.createRequest(app, NetworkManager.RequestId.GetBlacklistedFraudApps,
                fraud.new Data()), new Answer()).onRequestSuccess("");
        RequestWithdrawMethods methods = new RequestWithdrawMethods();
        assertNotNull(replyError(a -> methods.new ResponseHandler(app, methods.createRequest(app,
                NetworkManager.RequestId.GetWithdrawMethods, methods.new Data()), a), "{}"));
        RequestGetOffers offers = new RequestGetOffers();
        assertNotNull(replyError(a -> offers.new ResponseHandler(app, offers.createRequest(app,
                NetworkManager.RequestId.GetOffers, offers.new Data("Android", "US")), a), "[{\"id\":1}]"));
        RequestCreateAction action = new RequestCreateAction();
        assertNotNull(replyError(a -> action.new ResponseHandler(app, action.createRequest(app,
                NetworkManager.RequestId.PostPerformAction, action.new Data("t", "r", "d", "Referral")), a), "[]"));
        RequestGoogleSignIn google = new RequestGoogleSignIn();
        assertNotNull(replyError(a -> google.new ResponseHandler(app, google.createRequest(app,
                NetworkManager.RequestId.PostGoogleSignIn, google.new Data("code")), a), "{}"));
    }

    private static String replyError(Function<Answer, ResponseHandlerBase> handler, String body) {
        Answer answer = new Answer();
        handler.apply(answer).onRequestSuccess(body);
        waitFor(() -> answer.done);
        return answer.error;
    }

    private String failWith(String message) {
        RequestForgotPassword forgot = new RequestForgotPassword();
        Answer answer = new Answer();
        forgot.new ResponseHandler(app, forgot.createRequest(app, NetworkManager.RequestId.PostForgotPassword,
                forgot.new Data("a@example.com")), answer)
                .onRequestFailed(NetworkManager.RequestId.PostForgotPassword, new Exception(message));
        shadowOf(getMainLooper()).idle();
        return answer.error;
    }

    /** MyFcmListenerService: a push is shown only on devices within its OS range (bounds inclusive, -1 = no max). */
    @Test
    public void pushOsRange() {
        // The device runs Android 15.
        deliverPush("21", "market://details?id=com.example.a", "{\"min_os_version\":\"16\"}");
        deliverPush("22", "market://details?id=com.example.b", "{\"max_os_version\":\"14.1\"}");
        deliverPush("23", "market://details?id=com.example.c", "{\"min_os_version\":\"15\",\"max_os_version\":\"15\"}");
        deliverPush("24", "market://details?id=com.example.d", "{\"min_os_version\":\"4.1\",\"max_os_version\":\"-1\"}");
        NotificationManager notifications = notificationManager();
        assertNull(shadowOf(notifications).getNotification(21));
        assertNull(shadowOf(notifications).getNotification(22));
        assertNotNull(shadowOf(notifications).getNotification(23));
        assertNotNull(shadowOf(notifications).getNotification(24));
    }

    /** PostBalance stores the counters; a withdraw problem shows the contact-us popup, which writes to support. */
    @Test
    public void balanceAndSupport() {
        String email = signedInUser();
        backend().credit(email, 4.25, 3);
        backend().account(email).problemWithWithdraw = true;
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        final Answer balance = new Answer();
        user.getBalance(screen, balance);
        waitFor(() -> balance.done);
        assertEquals(4.25, user.getMoney(), 0);
        assertEquals(3, user.getCurrentCompletedOffers());
        assertEquals(0, user.getReferrals());
        assertTrue(user.isAbleToWithdraw());
        assertTrue(user.shouldContactSupport());

        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.contact_us_title_text), shadowOf(popup).getTitle().toString());
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{app.getString(R.string.support_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        popup.dismiss();
    }

    /** The fraud list is stored and the device's apps are checked against it. */
    @Test
    public void fraudList() {
        final Answer fraud = new Answer();
        NetworkManager.executeRequestAsync(app, fraud, NetworkManager.RequestId.GetBlacklistedFraudApps,
                new RequestBlacklistFraudApps().new Data());
        waitFor(() -> fraud.done);
        assertEquals(new HashSet<>(Arrays.asList("com.example.autoclicker", "com.example.fakegps", "com.example.offerhack")),
                Settings.getInstance().getObjectPreference("fraud_apps", null));
        assertFalse(DeviceUtils.isFraudAppRunning(app));

        installPackage("com.example.fakegps");
        assertTrue(DeviceUtils.isFraudAppRunning(app));
    }

    /** The manifest's ConnectionChangeReceiver keeps the online state and tells the user when it is lost. */
    @Test
    public void connectivity() {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        boolean registered = false;
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(change)) {
            registered |= receiver instanceof ConnectionChangeReceiver;
        }
        assertTrue(registered);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(change);
        shadowOf(getMainLooper()).idle();
        // A reply of an earlier test may still toast on this looper, so any toast is looked at.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.no_connection_error)));
        assertFalse(ConnectionChangeReceiver.isOnline());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(change);
        shadowOf(getMainLooper()).idle();
        assertTrue(ConnectionChangeReceiver.isOnline());
    }

    /** GetHighCrLinks gives the URLs; the country from coordinates is set only while it is WORLDWIDE. */
    @Test
    public void callsWithNoCaller() {
        final Answer links = new Answer();
        NetworkManager.executeRequestAsync(app, links, NetworkManager.RequestId.GetHighCrLinks,
                new RequestHighCrLinks().new Data("Android", "US"));
        waitFor(() -> links.done);
        assertEquals(Arrays.asList("http://localhost:18080/click?campaign_id=201&target_id=2011&aid=GOOGLE_AID_TOKEN",
                "http://localhost:18080/click?campaign_id=202&target_id=2021&aid=GOOGLE_AID_TOKEN"), links.values);

        user.setCountryCode("WORLDWIDE");
        final Answer berlin = new Answer();
        user.getCountryCodeFromGoogleMaps(app, "52.52", "13.40", berlin);
        waitFor(() -> berlin.done);
        assertEquals("DE", user.getCountryCode());
        final Answer paris = new Answer();
        user.getCountryCodeFromGoogleMaps(app, "48.85", "2.35", paris);
        waitFor(() -> paris.done);
        assertEquals("DE", user.getCountryCode());
        final Answer sea = new Answer();
        user.getCountryCodeFromGoogleMaps(app, "0", "-30", sea);
        waitFor(() -> sea.done);
        assertEquals("ZERO_RESULTS", sea.error);
    }
}

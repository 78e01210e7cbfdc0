/*
 * Robolectric tests of MainActivity against TestSupport's backend. They cover the screen layout
 * and the setup round trip, turning a location fix into a country, the work started at launch, and
 * the extras a notification intent brings. The nested DeviceGeocoder shadow replaces Geocoder only
 * in the test that names it in @Config. A @Before step waits for the start-up country lookup so
 * its answer cannot land inside a test. Small helpers pick started activities, services and
 * dialogs from Robolectric's queues and search view trees for text.
 */
package com.belmetor.money.make.cash;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmetor.money.make.cash.activity.ExternalActivity;
import com.belmetor.money.make.cash.activity.MainActivity;
import com.belmetor.money.make.cash.activity.OfferActivity;
import com.belmetor.money.make.cash.activity.SetupActivity;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.fcm.RegistrationIntentService;
import com.belmetor.money.make.cash.fragment.CheckAppUsageDialogFragment;
import com.belmetor.money.make.cash.service.FetchAddressIntentService;
import com.belmetor.money.make.cash.util.DialogUtils;
import com.belmetor.money.make.cash.util.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static com.belmetor.money.make.cash.TestSupport.backend;
import static com.belmetor.money.make.cash.TestSupport.latestDialogTitle;
import static com.belmetor.money.make.cash.TestSupport.signedInUser;
import static com.belmetor.money.make.cash.TestSupport.startedActivity;
import static com.belmetor.money.make.cash.TestSupport.toolbarBalance;
import static com.belmetor.money.make.cash.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The device's geocoder: it answers every fix with the country set here. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * This field is static so a test can set it before the activity and service run. The
         * shadowed getFromLocation reads it on every call.
         */
        static String countryCode;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // One address comes back whatever the coordinates or maxResults. Locale.UK only sets
            // the Address object's locale, and the country comes from countryCode.
            Address address = new Address(Locale.UK);
            address.setCountryCode(countryCode);
            return Collections.singletonList(address);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void countryByIp() {
        // The start-up country lookup answers first, so it does not land in the middle of a test.
        waitFor(() -> "US".equals(User.getInstance().getCountryCode()));
    }

    /** Toolbar balance, five tabs, the FAB's ranking, and the setup round trip that refreshes the screen. */
    @Test
    public void mainScreen() {
        signedInUser();
        // The balance is set before the activity is built, so the toolbar shows 12.5 when it is
        // created.
        User.getInstance().setMoney(12.5);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertEquals("Balance: $12.5", toolbarBalance(main));
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        assertEquals("Offers", tabs.getTabAt(0).getText().toString());
        assertEquals("History", tabs.getTabAt(4).getText().toString());

        // The floating button opens ExternalActivity, with the ranking title and subtitle passed
        // as extras.
        main.findViewById(R.id.fab).performClick();
        Intent ranking = started(main, ExternalActivity.class.getName());
        assertEquals("Ranking", ranking.getStringExtra("title"));
        assertEquals("Top players", ranking.getStringExtra("subtitle"));

        main.openSetupActivity();
        // openSetupActivity starts SetupActivity for a result. The test takes that pending request
        // so it can feed a result back.
        ShadowActivity.IntentForResult setup = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SetupActivity.class.getName(), setup.intent.getComponent().getClassName());
        // The balance changes before the result arrives, so the refreshed screen must read User
        // again rather than keep the old text.
        User.getInstance().setMoney(20);
        // RESULT_OK with result_code 24 makes MainActivity recreate itself. After the looper
        // idles, the controller holds the new instance.
        shadowOf(main).receiveResult(setup.intent, Activity.RESULT_OK, new Intent().putExtra("result_code", 24));
        shadowOf(getMainLooper()).idle();
        // assertNotSame proves the activity was recreated rather than refreshed in place.
        assertNotSame(main, controller.get());
        assertEquals("Balance: $20", toolbarBalance(controller.get()));
    }

    /** A location fix becomes a country through FetchAddressIntentService; it is sent and the offers reload. */
    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void locationToCountry() {
        String email = signedInUser();
        // Without this permission the activity cannot read the last known location, and no address
        // lookup would start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        // The GPS provider's last fix is what the activity reads. Its coordinates do not matter,
        // since the shadow ignores them.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        DeviceGeocoder.countryCode = "GB";

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView offers = (RecyclerView) main.findViewById(R.id.recyclerView);
        // Waiting for the first offers makes sure the start-up load has finished before the
        // country changes.
        waitFor(() -> offers.getAdapter().getItemCount() > 0);
        Intent service = startedService(FetchAddressIntentService.class);
        // Robolectric only records started services and never runs them, so the intent
        // MainActivity sent is taken from the queue and handled by hand.
        Robolectric.buildIntentService(FetchAddressIntentService.class, service).create().handleIntent();

        // The country from the geocoder is sent to the account and stored on User, then the offers
        // reload.
        waitFor(() -> "GB".equals(backend().account(email).countryCode));
        assertEquals("GB", User.getInstance().getCountryCode());
        // This offer title only needs to appear in the reloaded list. hasText searches the bound
        // rows' views.
        waitFor(() -> hasText(offers, "Tea Time"));
    }

    /** What MainActivity starts: the token upload, the fraud list, the update check and the flexible popup. */
    @Test
    public void startedWork() {
        signedInUser();
        // A minimum version code far above the app's own forces the update dialog, and
        // popup_action_id selects the flexible popup. The finally block resets both so later tests
        // see neither dialog.
        backend().setSetting("min_version_code", "1000000");
        backend().setSetting("popup_action_id", "3");
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The token upload goes through RegistrationIntentService with the key extra
            // send_token.
            assertEquals("send_token", startedService(RegistrationIntentService.class).getStringExtra("key"));
            // Both the stored fraud_apps list and the two dialogs come from backend answers on
            // other threads, so one poll waits for all of them.
            waitFor(() -> Settings.getInstance().contains("fraud_apps") && ShadowDialog.getShownDialogs().size() == 2);

            AlertDialog update = dialogWithTitle("Update required");
            assertEquals("A new version of the app is available. Please update to continue.", text(update, android.R.id.message));
            // The positive button starts an intent whose data is the market details address for
            // this package. The looper is idled so the click's work runs before the check.
            update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
            // started matches on the data string here, because the store intent has no component.
            assertNotNull(started(main, "market://details?id=com.belmetor.money.make.cash"));

            AlertDialog popup = dialogWithTitle("Earn more today");
            assertEquals("New offers are waiting for you.", text(popup, android.R.id.message));
            // The popup's buttons carry the texts configured for this popup action, not the
            // default dialog labels.
            assertEquals("Show me", popup.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            assertEquals("Later", popup.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        } finally {
            backend().setSetting("min_version_code", "0");
            backend().setSetting("popup_action_id", "-1");
        }
    }

    /** A notification's offer_url opens the offer; its app_id asks for the app's use, shows the opened popup and closes the asking dialog. */
    @Test
    public void notificationExtras() {
        String email = signedInUser();
        // The offer_url holds the ACTION_TOKEN placeholder, which must be replaced by the time
        // OfferActivity is opened.
        Intent offer = new Intent(app, MainActivity.class).putExtra("campaign_id", "101").putExtra("target_id", "1011")
                .putExtra("offer_url", "http://localhost:18080/click?campaign_id=101&target_id=1011&aid=GOOGLE_AID_TOKEN&action_token=ACTION_TOKEN");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, offer).setup().get();
        Intent opened = started(main, OfferActivity.class.getName());
        // The \w+$ ending requires a token of word characters at the very end of the url.
        assertTrue(opened.getStringExtra("offer_url").matches(".*campaign_id=101.*action_token=\\w+$"));
        assertFalse(opened.getStringExtra("offer_url").contains("ACTION_TOKEN"));

        // The popups remember their last dialog across tests; make sure none is left showing.
        DialogUtils.showNoEmulatorAllowedPopup(main);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // With app_id and offer_name, and no offer_url, the launch takes the app-usage route
        // through CheckAppUsageDialogFragment.
        Intent appUsage = new Intent(app, MainActivity.class).putExtra("campaign_id", "101").putExtra("target_id", "1011")
                .putExtra("app_id", "com.example.puzzlequest").putExtra("offer_name", "Puzzle Quest");
        // The backend holds its answers until the asking dialog has been read.
        MainActivity usage;
        synchronized (backend()) {
            usage = Robolectric.buildActivity(MainActivity.class, appUsage).setup().get();
            CheckAppUsageDialogFragment asking = (CheckAppUsageDialogFragment) usage.getSupportFragmentManager()
                    .findFragmentByTag(CheckAppUsageDialogFragment.TAG);
            // The asking dialog's text names the offer from offer_name.
            assertTrue(text(asking.getDialog(), R.id.content_text).contains("Puzzle Quest"));
        }
        // Once the lock is released the backend answers. The app-usage reward of 0.3 is credited,
        // and the opened popup takes the asking dialog's place.
        waitFor(() -> latestDialogTitle() != null);
        assertEquals(app.getString(R.string.package_opened_title_text), latestDialogTitle());
        // A delta of 0 requires the exact total, so a second credit anywhere in the test would
        // show up here.
        assertEquals(0.3, backend().account(email).total, 0);
        assertNull(usage.getSupportFragmentManager().findFragmentByTag(CheckAppUsageDialogFragment.TAG));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The same app again is refused as already rewarded; the error closes the dialog too.
        final MainActivity again;
        synchronized (backend()) {
            // This build also happens under the lock, so the refusal cannot close the dialog
            // before the check that it exists.
            again = Robolectric.buildActivity(MainActivity.class, appUsage).setup().get();
            assertNotNull(again.getSupportFragmentManager().findFragmentByTag(CheckAppUsageDialogFragment.TAG));
        }
        // Only the dialog closing is awaited. The unchanged total then shows that nothing was
        // credited twice.
        waitFor(() -> again.getSupportFragmentManager().findFragmentByTag(CheckAppUsageDialogFragment.TAG) == null);
        assertEquals(0.3, backend().account(email).total, 0);
    }

    /** The next activity started with that class or data, skipping any others. */
    private static Intent started(Activity activity, String classOrData) {
        // Intents with a component are matched by class name and others by data string, so one
        // helper finds both activity launches and the store link. startedActivity passes over the
        // intents that do not match.
        return startedActivity(activity, intent -> classOrData.equals(
                intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString()));
    }

    private Intent startedService(Class<?> service) {
        // The loop drains the started-service queue up to the match, so services skipped here
        // cannot be found by a later call in the same test.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) return intent;
        }
        throw new AssertionError(service.getSimpleName() + " not started");
    }

    private static AlertDialog dialogWithTitle(String title) {
        // Every shown dialog is searched, not only the latest, because the update and popup
        // dialogs appear together in no fixed order.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && title.equals(text(dialog, R.id.alertTitle))) return (AlertDialog) dialog;
        }
        throw new AssertionError("no dialog " + title);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean hasText(View view, String text) {
        // A depth-first search that ignores visibility. It only sees views that exist, so a
        // RecyclerView yields just its bound rows.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}

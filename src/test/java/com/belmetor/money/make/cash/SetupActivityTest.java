/*
 * Tests SetupActivity's sign-in, registration, social sign-in, password reset and referral flows.
 * Each flow types into the form views and clicks, then waits on backend or User state. Screens
 * laid over the tabs are read from R.id.main_content, tab forms from R.id.fragment_content, and
 * outcomes from the result_code extra of the result intent. Several tests also destroy a second
 * activity while its request is pending and let the reply land afterwards, through
 * leaveBeforeReply. The package-visible static helpers at the end hold the steps the tests share.
 */
package com.belmetor.money.make.cash;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belmetor.money.make.cash.activity.SetupActivity;
import com.belmetor.money.make.cash.activity.WebviewActivity;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.fragment.EnterRefCodeFragment;
import com.belmetor.money.make.cash.fragment.ForgotPasswordFragment;
import com.belmetor.money.make.cash.fragment.LoginFragment;
import com.belmetor.money.make.cash.fragment.ResetPasswordFragment;
import com.belmetor.money.make.cash.util.DeviceUtils;
import com.belmetor.money.make.cash.util.Settings;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static com.belmetor.money.make.cash.TestSupport.backend;
import static com.belmetor.money.make.cash.TestSupport.installPackage;
import static com.belmetor.money.make.cash.TestSupport.newEmail;
import static com.belmetor.money.make.cash.TestSupport.signedInUser;
import static com.belmetor.money.make.cash.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SetupActivity and its fragments against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    /**
     * A wrong password shows the server's message; the right one leads to the referral screen, or
     * to result 22 once the code is redeemed.
     */
    @Test
    public void signIn() {
        String email = signedInUser();
        SetupActivity activity = open();
        View form = activity.findViewById(R.id.fragment_content);
        type(form, R.id.input_email, email);
        type(form, R.id.input_password, "wrong1");
        click(form, R.id.btn_login);
        // The toast carries the backend's error text unchanged.
        waitFor(() -> "These credentials do not match our records.".equals(ShadowToast.getTextOfLatestToast()));
        // An error without a message gives the button back too.
        click(form, R.id.btn_login);
        ((LoginFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_content))
                .onError(NetworkManager.RequestId.PostSignIn, null);
        assertTrue(form.findViewById(R.id.btn_login).isEnabled());

        type(form, R.id.input_password, "secret1");
        click(form, R.id.btn_login);
        waitFor(() -> screen(activity) instanceof EnterRefCodeFragment);
        // The User singleton now holds the access token the backend issued to this account.
        assertEquals(backend().account(email).accessToken, User.getInstance().getAccessToken());
        // The delta of 0 demands an exact match.
        assertEquals(15, User.getInstance().getDeviceSDK(), 0);

        // With the code marked redeemed, the same sign-in skips the referral screen and finishes
        // the activity.
        User.getInstance().setRefCodeAsRedeemed();
        SetupActivity again = open();
        form = again.findViewById(R.id.fragment_content);
        type(form, R.id.input_email, email);
        type(form, R.id.input_password, "secret1");
        click(form, R.id.btn_login);
        waitFor(again::isFinishing);
        assertEquals(22, resultCode(again));

        // A reply after the screen is left is not shown.
        ActivityController<SetupActivity> left = Robolectric.buildActivity(SetupActivity.class).setup();
        form = left.get().findViewById(R.id.fragment_content);
        type(form, R.id.input_email, email);
        type(form, R.id.input_password, "secret1");
        click(form, R.id.btn_login);
        // This is the token before the login; a change means the reply was handled after the
        // screen was destroyed.
        String token = User.getInstance().getAccessToken();
        leaveBeforeReply(left, () -> !token.equals(User.getInstance().getAccessToken()));
    }

    /**
     * The privacy link opens the web page and sign-up creates the backend account; a reply that
     * comes after leaving still sets the User email.
     */
    @Test
    public void register() {
        SetupActivity activity = open();
        View form = registerTab(activity);
        click(form, R.id.privacy);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), privacy.getComponent().getClassName());
        // The privacy link reaches WebviewActivity through the external_url extra.
        assertEquals("http://localhost:18080/resources/views/privacy.html", privacy.getStringExtra("external_url"));

        String email = newEmail();
        // Each registration uses a device id made from its own email, so no two sign-ups in these
        // tests share one.
        DeviceUtils.setDeviceId("device-" + email);
        signUp(form, email);
        waitFor(() -> screen(activity) instanceof EnterRefCodeFragment);
        assertNotNull(backend().account(email));
        assertEquals(email, User.getInstance().getUserEmail());

        ActivityController<SetupActivity> left = Robolectric.buildActivity(SetupActivity.class).setup();
        String other = newEmail();
        DeviceUtils.setDeviceId("device-" + other);
        signUp(registerTab(left.get()), other);
        // The User email switching to the second address shows the reply was processed after the
        // screen was destroyed.
        leaveBeforeReply(left, () -> other.equals(User.getInstance().getUserEmail()));
    }

    /**
     * A cancelled Google result shows the generic error; a result with a server auth code signs
     * in.
     */
    @Test
    public void googleSignIn() {
        // The Google services package is installed in the shadow package manager before the screen
        // opens.
        installPackage("com.google.android.gms");
        DeviceUtils.setDeviceId("device-" + newEmail());
        SetupActivity activity = open();

        activity.findViewById(R.id.google_sign_in_button).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, signIn.intent.getAction());
        // The sign-in activity is started for result with request code 8, which receiveResult
        // answers below.
        assertEquals(8, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        // A cancelled result gives the something_happened_error text.
        assertEquals(activity.getString(R.string.something_happened_error), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.google_sign_in_button).performClick();
        signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInApi.EXTRA_SERVER_AUTH_CODE, "code-" + System.nanoTime()));
        waitFor(() -> screen(activity) instanceof EnterRefCodeFragment);
        // The resulting account email starts with google-.
        assertTrue(User.getInstance().getUserEmail().startsWith("google-"));
    }

    /**
     * The Facebook callbacks are called on the activity directly: success signs in, while cancel
     * and error each sign out of Firebase.
     */
    @Test
    public void facebookSignIn() {
        DeviceUtils.setDeviceId("device-" + newEmail());
        SetupActivity activity = open();
        // Only the token string matters here and it is unique per run; the other arguments are
        // empty.
        AccessToken token = new AccessToken("fb-" + System.nanoTime(), "app", "user", null, null, null, null, null);
        activity.onSuccess(new LoginResult(token, new HashSet<String>(), new HashSet<String>()));
        waitFor(() -> screen(activity) instanceof EnterRefCodeFragment);
        assertTrue(User.getInstance().getUserEmail().startsWith("facebook-"));

        // A one-element array lets the lambda count its calls.
        final int[] signOuts = new int[1];
        FirebaseAuth.AuthStateListener listener = auth -> signOuts[0]++;
        FirebaseAuth.getInstance().addAuthStateListener(listener);
        // The counter is reset after adding, because FirebaseAuth calls a listener once when it is
        // added.
        signOuts[0] = 0;
        activity.onCancel();
        activity.onError(new FacebookException("refused"));
        FirebaseAuth.getInstance().removeAuthStateListener(listener);
        // One sign-out each for onCancel and onError.
        assertEquals(2, signOuts[0]);
    }

    /**
     * The forgot-password request shows a sent message and stores a reset link; a resend makes a
     * new link, and back closes the screen.
     */
    @Test
    public void forgotPassword() {
        String email = signedInUser();
        SetupActivity activity = open();
        click(activity.findViewById(R.id.fragment_content), R.id.forgotPass);
        // Idling the main looper commits the fragment transaction that shows the forgot screen.
        shadowOf(getMainLooper()).idle();
        Fragment forgot = screen(activity);
        assertTrue(forgot instanceof ForgotPasswordFragment);
        View root = forgot.getView();
        TextView send = (TextView) root.findViewById(R.id.btn_send_email);
        type(root, R.id.input_email, email);
        send.performClick();
        waitFor(() -> root.findViewById(R.id.sent_text).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) root.findViewById(R.id.sent_text)).getText().toString().contains(email));
        assertEquals("Resend email", send.getText().toString());
        // The backend keeps the link it would send by mail.
        String link = backend().resetLink(email);
        assertNotNull(link);

        // The resend is still in flight when onError is called below.
        send.performClick();
        // An error without a message gives the button back too.
        ((ForgotPasswordFragment) forgot).onError(NetworkManager.RequestId.PostForgotPassword, null);
        assertTrue(send.isEnabled());
        // The resend still completes: the backend's link differs from the first one and the button
        // is enabled.
        waitFor(() -> !link.equals(backend().resetLink(email)) && send.isEnabled());
        click(root, R.id.back);
        shadowOf(getMainLooper()).idle();
        // After back and idling, the forgot screen is no longer on top.
        assertFalse(screen(activity) instanceof ForgotPasswordFragment);
    }

    /**
     * A reset_password link opens the reset screen; a new password finishes with result 25 and
     * reaches the backend.
     */
    @Test
    public void resetPasswordFromLink() {
        String email = signedInUser();
        // Stored settings are emptied before the link opens the activity.
        Settings.getInstance().clearAll();
        String token = backend().makeResetToken(email);
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://localhost:18080/reset_password?email=" + email + "&token=" + token));
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class, link).setup().get();
        waitFor(() -> screen(activity) instanceof ResetPasswordFragment);
        View root = screen(activity).getView();
        type(root, R.id.input_password, "newpw1");
        click(root, R.id.btn_reset);
        waitFor(activity::isFinishing);
        assertEquals(25, resultCode(activity));
        // The backend account now holds the new password.
        assertEquals("newpw1", backend().account(email).password);

        ActivityController<SetupActivity> left = Robolectric.buildActivity(SetupActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://localhost:18080/reset_password?email=" + email + "&token=" + backend().makeResetToken(email)))).setup();
        waitFor(() -> screen(left.get()) instanceof ResetPasswordFragment);
        type(screen(left.get()).getView(), R.id.input_password, "newpw2");
        click(screen(left.get()).getView(), R.id.btn_reset);
        // The backend password changing to newpw2 shows the reset reply arrived after the screen
        // was destroyed.
        leaveBeforeReply(left, () -> "newpw2".equals(backend().account(email).password));
    }

    /**
     * A stored invite code fills a locked field and redeems with result 24; a reply after leaving
     * still marks it redeemed, and skipping gives result 23.
     */
    @Test
    public void referralCode() {
        String referrer = signedInUser();
        // The first signed-in user is the referrer, and its refId is the code; the second
        // signedInUser call makes the user who redeems it.
        String code = backend().account(referrer).refId;
        signedInUser();
        // The invite code stored under app_invite_ref_code pre-fills the field and locks it.
        Settings.getInstance().setObjectPreference("app_invite_ref_code", code);
        SetupActivity activity = referralScreen();
        View root = screen(activity).getView();
        EditText field = (EditText) root.findViewById(R.id.input_referral_code);
        assertEquals(code, field.getText().toString());
        assertFalse(field.isEnabled());
        click(root, R.id.btn_finish);
        waitFor(activity::isFinishing);
        assertEquals(24, resultCode(activity));
        // The referrer's count rises to 1, and after redeeming the stored invite code is removed.
        assertEquals(1, backend().account(referrer).referrals);
        assertTrue(User.getInstance().isRefCodeRedeemed());
        assertFalse(Settings.getInstance().contains("app_invite_ref_code"));

        // A reply after the screen is left still marks the code redeemed.
        signedInUser();
        ActivityController<SetupActivity> left = Robolectric.buildActivity(SetupActivity.class).setup();
        left.get().loadReferralScreen();
        shadowOf(getMainLooper()).idle();
        type(screen(left.get()).getView(), R.id.input_referral_code, code);
        click(screen(left.get()).getView(), R.id.btn_finish);
        // The count reaching 2 shows the reply for the destroyed screen was handled.
        leaveBeforeReply(left, () -> backend().account(referrer).referrals == 2);
        assertTrue(User.getInstance().isRefCodeRedeemed());

        SetupActivity skipping = referralScreen();
        click(screen(skipping).getView(), R.id.skip);
        // Skip finishes at once, with no wait for a reply, and gives result 23.
        assertTrue(skipping.isFinishing());
        assertEquals(23, resultCode(skipping));
    }

    /**
     * Sign-up first asks for the phone-state permission, then on the next try sends the telephony
     * device id.
     */
    @Test
    public void signUpAsksForPhoneStateAndStoresHardwareId() {
        // Before any telephony id is set, DeviceUtils reports this fixed id.
        assertEquals("0123456789ABCDEF", DeviceUtils.getDeviceID());
        // A 15-digit value: 35 followed by the nanoTime remainder padded to 13 digits, so a
        // remainder of 42 gives 350000000000042.
        String imei = String.format("35%013d", System.nanoTime() % 10000000000000L);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The shadow TelephonyManager returns this value as the device id.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
        SetupActivity activity = open();
        View form = registerTab(activity);
        String email = newEmail();
        signUp(form, email);
        // The first sign-up stores the telephony id and shows a toast asking for the permission.
        waitFor(() -> imei.equals(DeviceUtils.getDeviceID()));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please grant security permission"));

        signUp(form, email);
        // The second sign-up goes through, and the backend account carries that id.
        waitFor(() -> screen(activity) instanceof EnterRefCodeFragment);
        assertEquals(imei, backend().account(email).deviceId);
    }

    // ---- Shared steps (also used by SetupRulesTest) ----

    static SetupActivity open() {
        // setup() runs create, start, resume and visible, so the form is ready to use.
        return Robolectric.buildActivity(SetupActivity.class).setup().get();
    }

    /** The screen put over the tabs (referral, forgot or reset password), or null. */
    static Fragment screen(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.main_content);
    }

    static SetupActivity referralScreen() {
        SetupActivity activity = open();
        // Idling commits the referral fragment transaction before the caller reads screen().
        activity.loadReferralScreen();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    static View registerTab(SetupActivity activity) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        // Selecting tab 1 swaps the form fragment, and idling commits it, so fragment_content
        // holds the registration form.
        shadowOf(getMainLooper()).idle();
        return activity.findViewById(R.id.fragment_content);
    }

    static void signUp(View form, String email) {
        type(form, R.id.input_email, email);
        type(form, R.id.input_password, "secret1");
        // Both password fields get the same value, so the passwords match.
        type(form, R.id.input_retype_password, "secret1");
        click(form, R.id.btn_signup);
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void click(View root, int id) {
        // performClick runs the view's click listener synchronously.
        root.findViewById(id).performClick();
    }

    /** Leaves the screen (it is closed) while its request is on its way, then lets the reply arrive. */
    static void leaveBeforeReply(ActivityController<SetupActivity> screen, Callable<Boolean> replied) {
        // Pause, stop and destroy in lifecycle order, so the activity is gone before the reply
        // comes back.
        screen.pause().stop().destroy();
        waitFor(replied);
        // The reply reaches the main thread just after the change that the condition sees.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being ignored.
            throw new AssertionError(e);
        }
        // Idling runs the reply's main-thread work against the destroyed activity; the test passes
        // only if this throws nothing.
        shadowOf(getMainLooper()).idle();
    }

    static int resultCode(Activity activity) {
        // The value comes from the result intent's result_code extra, or 0 when the extra is
        // absent; an activity with no result intent fails with NullPointerException.
        return shadowOf(activity).getResultIntent().getIntExtra("result_code", 0);
    }
}

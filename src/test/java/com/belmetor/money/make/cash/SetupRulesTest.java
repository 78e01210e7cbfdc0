/*
 * Drives the setup screens in Robolectric and checks field errors, the messages the sign-in family
 * of requests reports on failure, and the device-id checks. Screen steps come from
 * SetupActivityTest's static helpers (open, registerTab, type, click, signUp). Network answers are
 * awaited with TestSupport.waitFor, which idles the main looper until a condition holds. The tests
 * talk to the local backend server that TestApplicationState starts, so each new account takes a
 * fresh email from newEmail. The error helper at the end returns a TextView's error as a String,
 * so an absent error compares equal to null.
 */
package com.belmetor.money.make.cash;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.belmetor.money.make.cash.activity.SetupActivity;
import com.belmetor.money.make.cash.TestSupport.Answer;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.network.ResponseHandlerBase;
import com.belmetor.money.make.cash.network.request.post.RequestFacebookSignIn;
import com.belmetor.money.make.cash.network.request.post.RequestGoogleSignIn;
import com.belmetor.money.make.cash.network.request.post.RequestSignIn;
import com.belmetor.money.make.cash.network.request.post.RequestSignUp;
import com.belmetor.money.make.cash.util.DeviceUtils;
import com.facebook.AccessToken;
import com.facebook.login.LoginResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.belmetor.money.make.cash.SetupActivityTest.click;
import static com.belmetor.money.make.cash.SetupActivityTest.open;
import static com.belmetor.money.make.cash.SetupActivityTest.referralScreen;
import static com.belmetor.money.make.cash.SetupActivityTest.registerTab;
import static com.belmetor.money.make.cash.SetupActivityTest.screen;
import static com.belmetor.money.make.cash.SetupActivityTest.signUp;
import static com.belmetor.money.make.cash.SetupActivityTest.type;
import static com.belmetor.money.make.cash.TestSupport.backend;
import static com.belmetor.money.make.cash.TestSupport.latestDialogTitle;
import static com.belmetor.money.make.cash.TestSupport.newEmail;
import static com.belmetor.money.make.cash.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The setup screens' field checks, the sign-in family's error messages and the device checks. */
@RunWith(RobolectricTestRunner.class)
public class SetupRulesTest {

    @Test
    public void signInFieldChecks() {
        // The sign-in form is reused across three rounds, so each round overwrites the previous
        // inputs before clicking login.
        View form = open().findViewById(R.id.fragment_content);
        type(form, R.id.input_email, "not-an-email");
        type(form, R.id.input_password, "abc");
        click(form, R.id.btn_login);
        assertEquals("Enter a valid email address", error(form, R.id.input_email));
        // Three characters fall below the lower bound of the password range.
        assertEquals("Between 4 and 10 characters", error(form, R.id.input_password));

        // Eleven characters pass the upper bound, so the password error stays; the email field is
        // not checked this round.
        type(form, R.id.input_password, "abcdefghijk");
        click(form, R.id.btn_login);
        assertEquals("Between 4 and 10 characters", error(form, R.id.input_password));

        type(form, R.id.input_email, "someone@example.com");
        // Four characters sit on the lower bound and are accepted, so both field errors clear and
        // the request is sent.
        type(form, R.id.input_password, "abcd");
        click(form, R.id.btn_login);
        assertNull(error(form, R.id.input_email));
        assertNull(error(form, R.id.input_password));
        // Valid fields go to the backend, which does not know the account.
        waitFor(() -> "These credentials do not match our records.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registerFieldChecks() {
        // The register tab uses lowercase messages, unlike the sign-in tab's capitalised ones.
        View form = registerTab(open());
        type(form, R.id.input_email, "someone@");
        type(form, R.id.input_password, "abcdefghijk");
        type(form, R.id.input_retype_password, "ab");
        click(form, R.id.btn_signup);
        assertEquals("enter a valid email address", error(form, R.id.input_email));
        assertEquals("between 4 and 10 alphanumeric characters", error(form, R.id.input_password));
        // "ab" differs from the password typed, so the retype field reports the mismatch rather
        // than its own length.
        assertEquals("passwords must be the same", error(form, R.id.input_retype_password));

        // With both fields equal at three characters, the mismatch is gone and the retype field
        // now reports the length rule instead.
        type(form, R.id.input_password, "abc");
        type(form, R.id.input_retype_password, "abc");
        click(form, R.id.btn_signup);
        assertEquals("between 4 and 10 alphanumeric characters", error(form, R.id.input_retype_password));
    }

    @Test
    public void resetPasswordFieldCheck() {
        SetupActivity activity = open();
        // The looper is idled after loading the reset screen so its fragment is in place before
        // screen(activity) reads the view.
        activity.loadResetPasswordScreen("someone@example.com", "token");
        shadowOf(getMainLooper()).idle();
        View root = screen(activity).getView();
        type(root, R.id.input_password, "abc");
        click(root, R.id.btn_reset);
        assertEquals("between 4 and 10 alphanumeric characters", error(root, R.id.input_password));
        // A failed check leaves the reset button enabled, so the user can correct the password and
        // retry.
        assertTrue(root.findViewById(R.id.btn_reset).isEnabled());
    }

    @Test
    public void emptyReferralCode() {
        SetupActivity activity = referralScreen();
        View root = screen(activity).getView();
        // An empty code gives both a field error and a toast, and the activity stays open.
        click(root, R.id.btn_finish);
        assertEquals("Enter a referral code", error(root, R.id.input_referral_code));
        assertEquals("This referral code is not valid", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signInFamilyErrorMessages() {
        Context context = RuntimeEnvironment.getApplication();
        // All four handlers share one Answer, so every case is read from listener.error whichever
        // request failed.
        Answer listener = new Answer();
        RequestSignIn in = new RequestSignIn();
        RequestSignUp up = new RequestSignUp();
        RequestGoogleSignIn google = new RequestGoogleSignIn();
        RequestFacebookSignIn facebook = new RequestFacebookSignIn();
        // Each handler is the request's own inner ResponseHandler, built around a request that
        // carries that request's id, which onRequestFailed is then given back.
        List<ResponseHandlerBase> handlers = Arrays.asList(
                in.new ResponseHandler(context, in.createRequest(context, NetworkManager.RequestId.PostSignIn, in.new Data("a@b.co", "pass")), listener),
                up.new ResponseHandler(context, up.createRequest(context, NetworkManager.RequestId.PostSignUp, up.new Data("a@b.co", "pass")), listener),
                google.new ResponseHandler(context, google.createRequest(context, NetworkManager.RequestId.PostGoogleSignIn, google.new Data("code")), listener),
                facebook.new ResponseHandler(context, facebook.createRequest(context, NetworkManager.RequestId.PostFacebookSignIn, facebook.new Data("token")), listener));
        String deviceError = "Another account already uses this registered device id";
        // Each case pairs a failure body, passed as the exception message, with the message the
        // listener must get. A field error list wins over errorMessage and yields its first entry.
        // The device error gets a period plus the multiple_accounts_error string appended.
        // errorMessage wins over error_description. A body with only error_description yields the
        // empty string.
        String[][] cases = {
                {"{\"email\": [\"The email has already been taken.\"], \"errorMessage\": \"other\"}", "The email has already been taken."},
                {"{\"errorMessage\": \"" + deviceError + "\"}", deviceError + ".\n" + context.getString(R.string.multiple_accounts_error)},
                {"{\"errorMessage\": \"Unauthorized device.\", \"error_description\": \"other\"}", "Unauthorized device."},
                {"{\"error_description\": \"not read\"}", ""}};
        for (ResponseHandlerBase handler : handlers) {
            for (String[] c : cases) {
                // Cleared before each case so a stale message from the previous case cannot
                // satisfy the assertion.
                listener.error = null;
                handler.onRequestFailed(handler.getRequest().getRequestId(), new Exception(c[0]));
                // The assertion runs only after the main looper is idled, so an answer posted to
                // it has been delivered.
                shadowOf(getMainLooper()).idle();
                // The failure message names the handler class and the body, so a failing
                // combination can be identified.
                assertEquals(handler.getClass().getName() + " " + c[0], c[1], listener.error);
            }
        }
    }

    @Test
    public void deviceChecks() {
        // The first-run id on sign-up, the phone permission refused: the grant popup.
        SetupActivity activity = open();
        // A first sign-up on this install asks for READ_PHONE_STATE before the device id can be
        // read.
        View form = registerTab(activity);
        signUp(form, newEmail());
        // The permission request comes after the sign-up's asynchronous steps, so the test waits
        // for it.
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        // The denial is answered with the same request code the app asked with, and brings the
        // grant-permission dialog.
        activity.onRequestPermissionsResult(7, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.grant_permission_title_text), latestDialogTitle());

        // Granted, but the telephony id is a fake one: the no-emulator popup, the id is kept.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("000000000000000");
        // With the telephony id set above, granting shows the no-emulator dialog, and DeviceUtils
        // keeps the id the next assertion names.
        activity.onRequestPermissionsResult(7, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        String noEmulator = activity.getString(R.string.no_emulator_title_text);
        assertEquals(noEmulator, latestDialogTitle());
        assertEquals("0123456789ABCDEF", DeviceUtils.getDeviceID());

        // "Unauthorized device" on sign-up and on Facebook sign-in: the no-emulator popup.
        String device = "unauthorized-" + System.nanoTime();
        // The nanoTime suffix keeps this device id apart from other tests' ids; the backend
        // setting marks it unauthorized, and setDeviceId makes the app send it.
        backend().setSetting("unauthorized_device_ids", device);
        DeviceUtils.setDeviceId(device);
        // A fresh email ensures the rejection comes from the device id alone.
        signUp(form, newEmail());
        waitFor(() -> noEmulator.equals(latestDialogTitle()));
        // onSuccess is the Facebook login callback. The token string is unique, with application
        // id "app", user id "user", the remaining fields null and empty permission sets.
        activity.onSuccess(new LoginResult(new AccessToken("fb-" + System.nanoTime(), "app", "user", null, null, null, null, null),
                new HashSet<String>(), new HashSet<String>()));
        waitFor(() -> noEmulator.equals(latestDialogTitle()));
    }

    /**
     * Returns the view's error text, or null when none is set.
     */
    private static String error(View root, int id) {
        CharSequence error = ((TextView) root.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}

/*
 * Signup screen: it checks the email and both password fields locally, then shows a progress
 * dialog and passes the credentials to User's signUp with itself as listener. The reply arrives in
 * onResponse or onError. Both dismiss the dialog and re-enable the button, then either move the
 * host to the referral screen or show the server message. Views are bound by ButterKnife in
 * onCreateView and unbound in onDestroyView. The host activity must be a SetupActivity, since it
 * is cast for the keyboard, referral and device handling. Tapping the privacy text opens a web
 * page in WebviewActivity.
 */
package com.belmetor.money.make.cash.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.activity.SetupActivity;
import com.belmetor.money.make.cash.activity.WebviewActivity;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.util.AppUtils;
import com.belmetor.money.make.cash.util.DialogUtils;
import com.belmetor.money.make.cash.util.LogUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SignupFragment extends Fragment implements IDataResponseEventListener, View.OnClickListener {
    private static final String TAG = "SignupFragment";

    @Bind(R.id.input_email)
    EditText _emailText;
    @Bind(R.id.input_password)
    EditText _passwordText;
    @Bind(R.id.input_retype_password)
    EditText _passwordRetypeText;
    @Bind(R.id.btn_signup)
    Button _signupButton;
    @Bind(R.id.privacy)
    TextView _privacyText;
    /**
     * Created once per view in onCreateView. signup shows it, and onSignupSuccess and
     * onSignupFailed dismiss it.
     */
    ProgressDialog progressDialog;

    /**
     * Takes no arguments; the fragment needs no bundle state.
     */
    public static SignupFragment newInstance() {
        SignupFragment fragment = new SignupFragment();
        return fragment;
    }

    public SignupFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_signup_layout, container, false);
        progressDialog = new ProgressDialog(getActivity());
        // Must run before the two listener lines below, because the bound fields stay null until
        // it fills them.
        ButterKnife.bind(this, view);
        _signupButton.setOnClickListener(this);
        _privacyText.setOnClickListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the references to the destroyed view hierarchy by nulling the five bound fields.
        ButterKnife.unbind(this);
    }

    /**
     * Runs from the signup button. If local checks pass, it locks the button, shows progress and
     * starts the asynchronous signup; otherwise it resets the UI and stops.
     */
    public void signup() {
        LogUtil.d("Signup");

        if (!validate()) {
            // A null message shows no toast; the field errors set by validate are the only
            // feedback.
            onSignupFailed(null);
            return;
        }

        _signupButton.requestFocus();
        // Stays disabled until a reply or error re-enables it, so repeated taps cannot send a
        // second signup while one is pending.
        _signupButton.setEnabled(false);
        ((SetupActivity) getActivity()).hideKeyboard();
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Creating Account...");
        progressDialog.show();

        String email = _emailText.getText().toString();
        String password = _passwordText.getText().toString();

        // Returns at once; this fragment, passed as listener, later receives onResponse or
        // onError.
        User.getInstance().signUp(getActivity(), email, password, this);
    }

    public void onSignupSuccess() {
        progressDialog.dismiss();
        _signupButton.setEnabled(true);
        ((SetupActivity) getActivity()).loadReferralScreen();
    }

    /**
     * Used both for local validation failure (null message) and for server errors (message shown
     * as a long toast).
     */
    public void onSignupFailed(String errorMsg) {
        if (errorMsg != null) AppUtils.showToast(getActivity(), errorMsg, Toast.LENGTH_LONG);
        progressDialog.dismiss();
        _signupButton.setEnabled(true);
    }

    /**
     * Checks all three fields without stopping at the first failure, so every error shows at once.
     * setError(null) clears an error left from an earlier attempt.
     */
    public boolean validate() {
        boolean valid = true;

        String email = _emailText.getText().toString();
        String password = _passwordText.getText().toString();
        String passwordRetype = _passwordRetypeText.getText().toString();

        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            _emailText.setError("enter a valid email address");
            valid = false;
        } else {
            _emailText.setError(null);
        }

        // Only the length is checked, 4 to 10 characters inclusive. For example "abc" (3) fails,
        // "abcd" passes, and an 11-character password fails.
        if (password.isEmpty() || password.length() < 4 || password.length() > 10) {
            _passwordText.setError("between 4 and 10 alphanumeric characters");
            valid = false;
        } else {
            _passwordText.setError(null);
        }

        // The retype field fails on the same length rule or on any mismatch. A mismatch takes
        // priority in the message. Example: password "abcd" with retype "abce" gives "passwords
        // must be the same"; both "ab" are equal, so the length message is shown instead.
        if (passwordRetype.isEmpty() || passwordRetype.length() < 4 || passwordRetype.length() > 10  || !password.equals(passwordRetype)) {
            if (!password.equals(passwordRetype)){
                _passwordRetypeText.setError("passwords must be the same");
            } else {
                _passwordRetypeText.setError("between 4 and 10 alphanumeric characters");
            }
            valid = false;
        } else {
            _passwordRetypeText.setError(null);
        }

        return valid;
    }

    @Override
    public void onResponse(NetworkManager.RequestId requestId, List<?> values) {
        // Any response counts as success. Neither requestId nor values is inspected. A reply after
        // the fragment is detached is not shown, as its views and host are gone.
        if (getActivity() != null && isAdded()) onSignupSuccess();
    }

    @Override
    public void onError(NetworkManager.RequestId requestId, String errorMsg) {
        // Nothing is reset when the fragment is detached. A null message shows no toast.
        if (getActivity() != null && isAdded()) {
            onSignupFailed(errorMsg);
            // Only a failed PostSignUp gets extra handling, chosen by the message prefix.
            // StringUtils.startsWith returns false for a null message, so a null error takes
            // neither branch.
            switch (requestId) {
                case PostSignUp:
                    // A message with this prefix is handed, in full, to the host activity's
                    // fake-id handling.
                    if (StringUtils.startsWith(errorMsg, "Please grant security permission")) {
                        ((SetupActivity) getActivity()).handleDeviceWithFakeId(errorMsg);
                    } else if (StringUtils.startsWith(errorMsg, "Unauthorized device")) {
                        // A message starting "Unauthorized device" shows the no-emulator popup
                        // instead.
                        DialogUtils.showNoEmulatorAllowedPopup(getActivity());
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // One listener serves both views, so the handler switches on the clicked view's id.
        switch (v.getId()) {
            case R.id.btn_signup:
                signup();
                break;
            case R.id.privacy:
                Intent runPrivacyAndTermsIntent = new Intent(getActivity(), WebviewActivity.class);
                // The page URL is the api_base_url string resource with the privacy page path
                // appended. WebviewActivity reads it from the "external_url" extra.
                runPrivacyAndTermsIntent.putExtra("external_url", getString(R.string.api_base_url) + "/resources/views/privacy.html");
                startActivity(runPrivacyAndTermsIntent);
                break;
        }
    }
}

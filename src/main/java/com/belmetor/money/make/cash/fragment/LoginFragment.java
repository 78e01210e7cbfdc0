/*
 * Runs the sign-in step of setup. Login validates the email and password, shows a progress dialog
 * and passes both to User.signIn with this fragment as listener. A reply re-enables the form and
 * sends the activity either to the referral screen, when the user's referral code has not been
 * redeemed, or on to the end of setup. Errors show the server message as a toast, and the
 * forgot-password link opens that screen through the activity.
 */
package com.belmetor.money.make.cash.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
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
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.util.AppUtils;
import com.belmetor.money.make.cash.util.LogUtil;

import java.util.List;

public class LoginFragment extends Fragment implements IDataResponseEventListener, View.OnClickListener {
    private static final String TAG = "LoginActivity";

    @Bind(R.id.input_email)
    EditText _emailText;
    @Bind(R.id.input_password)
    EditText _passwordText;
    @Bind(R.id.forgotPass)
    TextView _forgotPasswordText;
    @Bind(R.id.btn_login)
    Button _loginButton;

    /**
     * Created in onCreateView and reused for each attempt; both the success and failure paths
     * dismiss it.
     */
    ProgressDialog progressDialog;

    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signin_layout, container, false);
        progressDialog = new ProgressDialog(getActivity());

        ButterKnife.bind(this, view);

        _loginButton.setOnClickListener(this);

        _forgotPasswordText.setOnClickListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    /**
     * Invalid input calls onLoginFailed with null, so only the field errors show and no toast.
     * Otherwise the button is disabled until onResponse or onError re-enables it, so repeated taps
     * do not send several sign-ins.
     */
    public void login() {
        LogUtil.d("Login");

        if (!validate()) {
            onLoginFailed(null);
            return;
        }

        _loginButton.requestFocus();
        _loginButton.setEnabled(false);

        ((SetupActivity) getActivity()).hideKeyboard();

        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.auth_message));
        progressDialog.show();

        String email = _emailText.getText().toString();
        String password = _passwordText.getText().toString();
        // The outcome arrives through onResponse or onError below.
        User.getInstance().signIn(getActivity(), email, password, this);
    }

    public void onLoginSuccess() {
        progressDialog.dismiss();
        _loginButton.setEnabled(true);
    }

    public void onLoginFailed(String errorMsg) {
        if (errorMsg != null) {
            AppUtils.getInstance().showToast(getActivity(), errorMsg, Toast.LENGTH_LONG);
        }
        progressDialog.dismiss();
        _loginButton.setEnabled(true);
    }

    /**
     * Both fields are checked before returning, so each can show its own error at once. A password
     * passes only with 4 to 10 characters: 3 characters fails, 4 and 10 pass, 11 fails.
     */
    public boolean validate() {

        boolean valid = true;

        String email = _emailText.getText().toString();
        String password = _passwordText.getText().toString();

        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            _emailText.setError(getString(R.string.invalid_email_message));
            valid = false;
        } else {
            _emailText.setError(null);
        }

        if (password.isEmpty() || password.length() < 4 || password.length() > 10) {
            _passwordText.setError(getString(R.string.invalid_password_message));
            valid = false;
        } else {
            _passwordText.setError(null);
        }

        return valid;
    }

    @Override
    public void onResponse(NetworkManager.RequestId id, List<?> value) {
        // The reply may arrive after the fragment is detached, when its views and host are gone.
        if (getActivity() == null || !isAdded()) return;

        // The dialog is dismissed and the button re-enabled before the activity switches screens.
        onLoginSuccess();

        // The choice is made when the reply arrives: an unredeemed code leads to the referral
        // step, otherwise setup finishes.
        if (!User.getInstance().isRefCodeRedeemed()) {
            ((SetupActivity) getActivity()).loadReferralScreen();
        } else ((SetupActivity) getActivity()).onFinishSetupProcess(22);
    }

    @Override
    public void onError(NetworkManager.RequestId id, String errorMessage) {
        if (getActivity() == null || !isAdded()) return;

        // A null message shows no toast, but the dialog and the button are still restored.
        onLoginFailed(errorMessage);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Switching to the reset screen is left to the activity.
            case R.id.forgotPass:
                ((SetupActivity) getActivity()).loadForgotPasswordScreen();
                break;
            case R.id.btn_login:
                login();
                break;
        }
    }
}

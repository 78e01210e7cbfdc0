/*
 * Lets a user set a new password using an email and a token passed in as arguments. A reset click
 * validates the length, disables the button, shows a progress dialog and calls User.resetPassword
 * with this fragment as listener. On success the reply's first value is toasted, the UI is
 * restored and the host SetupActivity is told to finish setup before its own intent is started
 * again; on error the UI is restored and the message, if any, is toasted.
 */
package com.belmetor.money.make.cash.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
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

public class ResetPasswordFragment extends Fragment implements
        IDataResponseEventListener, View.OnClickListener {

    private static final String TAG = "ResetPasswordFragment";
    @Bind(R.id.input_password)
    EditText _passwordText;
    @Bind(R.id.btn_reset)
    Button _resetBtn;
    @Bind(R.id.cancel)
    TextView _cancel;
    ProgressDialog progressDialog;

    /**
     * Argument keys written by newInstance and read back in onCreateView.
     */
    private static String EXTRA_EMAIL = "email";
    private static String EXTRA_TOKEN = "token";
    private String mEmail;
    private String mToken;

    public ResetPasswordFragment() {

    }

    /**
     * Must be used to create the fragment, because onCreateView reads both values from the
     * arguments bundle.
     */
    public static ResetPasswordFragment newInstance(String email, String token) {
        ResetPasswordFragment fragment = new ResetPasswordFragment();

        Bundle args = new Bundle();
        args.putString(EXTRA_EMAIL, email);
        args.putString(EXTRA_TOKEN, token);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reset_password, container, false);
        progressDialog = new ProgressDialog(getActivity());
        // Must run before the listeners are set, because the bound fields are null until then.
        ButterKnife.bind(this, view);
        _resetBtn.setOnClickListener(this);
        _cancel.setOnClickListener(this);

        // getArguments is null if the fragment was not created through newInstance, and this line
        // would then throw.
        mEmail = getArguments().getString(EXTRA_EMAIL);
        mToken = getArguments().getString(EXTRA_TOKEN);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound fields so the fragment holds no views after its view is destroyed.
        ButterKnife.unbind(this);
    }

    public void resetPassword() {
        LogUtil.d("ResetPassword");

        if (!validate()) {
            // Passing null restores the UI without a toast; the field error set by validate is the
            // only feedback.
            onResetPasswordFailed(null);
            return;
        }

        _resetBtn.requestFocus();
        // The button stays disabled until success or failure re-enables it, which blocks a second
        // request while one is pending.
        _resetBtn.setEnabled(false);


        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Processing...");
        progressDialog.show();

        String password = _passwordText.getText().toString();

        User.getInstance().resetPassword(getActivity(), mEmail, mToken, password, this);
    }

    public void onResetPasswordSuccess() {
        progressDialog.dismiss();
        _resetBtn.setEnabled(true);
    }

    public void onResetPasswordFailed(String errorMsg) {
        if (errorMsg != null)
            AppUtils.showToast(getActivity(), errorMsg, Toast.LENGTH_LONG);

        progressDialog.dismiss();
        _resetBtn.setEnabled(true);
    }

    public boolean validate() {
        boolean valid = true;

        String password = _passwordText.getText().toString();

        // Only the length is checked: "abc" (3) fails, "abcd" (4) and 10 characters pass, and 11
        // fail. The empty case is already covered by length < 4.
        if (password.isEmpty() || password.length() < 4 || password.length() > 10) {
            _passwordText.setError("between 4 and 10 alphanumeric characters");
            valid = false;
        } else {
            _passwordText.setError(null);
        }

        return valid;
    }

    @Override
    public void onResponse(NetworkManager.RequestId requestId, List<?> values) {
        // The reply may arrive after the fragment is detached, when its views and host are gone.
        if (getActivity() == null || !isAdded()) return;
        // The first reply value is cast to String, so a successful reply is expected to hold a
        // message there.
        AppUtils.showToast(getActivity(), (String) values.get(0), Toast.LENGTH_LONG);
        onResetPasswordSuccess();

        // The host's own intent is read before onFinishSetupProcess(25), then started again with
        // request code 2.
        Intent intent = getActivity().getIntent();
        ((SetupActivity) getActivity()).onFinishSetupProcess(25);
        startActivityForResult(intent, 2);
    }

    @Override
    public void onError(NetworkManager.RequestId requestId, String errorMsg) {
        // A null errorMsg shows no toast, but the button and the progress dialog are still restored.
        if (getActivity() != null && isAdded()) {
            onResetPasswordFailed(errorMsg);
        }
    }

    @Override
    public void onClick(View v) {
        // Routes the reset button to resetPassword and the cancel text to the host's back
        // handling; the host must be SetupActivity for the cast to work.
        switch (v.getId())
        {
            case R.id.btn_reset:
                resetPassword();
                break;

            case R.id.cancel:
                ((SetupActivity) getActivity()).onBackPressed();
                break;

            default:
                break;
        }
    }
}

/*
 * Shows the password-reset screen, with an email field and a send button. Sending validates the
 * address, shows a progress dialog and passes the address to User.sendResetLink with this fragment
 * as listener. On a reply the screen switches in place to a sent state: the input is hidden, a
 * message naming the address appears and the button is relabelled as resend, which runs the same
 * send again. The back link hands control to the activity's back handling.
 */
package com.belmetor.money.make.cash.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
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

public class ForgotPasswordFragment extends Fragment implements IDataResponseEventListener, View.OnClickListener {
    private static final String TAG = "ForgotPasswordFragment";

    @Bind(R.id.title)
    TextView _titleText;
    @Bind(R.id.sent_text)
    TextView _sentText;
    @Bind(R.id.text_input_email_layout)
    TextInputLayout _inputEmailLayout;
    @Bind(R.id.input_email)
    EditText _emailText;
    @Bind(R.id.btn_send_email)
    Button _sendEmailBtn;
    @Bind(R.id.back)
    TextView _back;

    ProgressDialog progressDialog;

    /**
     * Holds the address of the last send so the sent message formats the address that was actually
     * submitted.
     */
    private String mEmail;

    public static ForgotPasswordFragment newInstance() {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        progressDialog = new ProgressDialog(getActivity());

        ButterKnife.bind(this, view);

        _back.setOnClickListener(this);
        _sendEmailBtn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    /**
     * A failed check calls onSendEmailFailed with null, so only the field error shows and no
     * toast. Otherwise the button is disabled while the request runs, so a second tap cannot send
     * twice.
     */
    public void sendEmail() {
        LogUtil.d("SendEmail");

        if (!validate()) {
            onSendEmailFailed(null);
            return;
        }

        _sendEmailBtn.requestFocus();
        _sendEmailBtn.setEnabled(false);

        ((SetupActivity)getActivity()).hideKeyboard();

        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.processing_message));
        progressDialog.show();

        mEmail = _emailText.getText().toString();

        User.getInstance().sendResetLink(getActivity(), mEmail, this);
    }

    /**
     * Turns the form into the sent state: the title gains an email icon on its left, the input
     * layout is removed from layout with GONE, and mEmail is formatted into the sent message. The
     * button is re-enabled so it can resend.
     */
    public void onSendEmailSuccess() {
        progressDialog.dismiss();
        _sendEmailBtn.setEnabled(true);

        _titleText.setText(getString(R.string.reset_link_sent_title_text));
        _titleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.email, 0, 0, 0);
        _inputEmailLayout.setVisibility(View.GONE);
        _sentText.setVisibility(View.VISIBLE);
        _sentText.setText(String.format(getString(R.string.reset_link_sent_message_text), mEmail));
        _sendEmailBtn.setText(getString(R.string.resend_email_btn_text));
    }

    public void onSendEmailFailed(String errorMsg) {
        if (errorMsg != null) {
            AppUtils.getInstance()
                    .showToast(getActivity(), errorMsg, Toast.LENGTH_LONG);
        }
        progressDialog.dismiss();
        _sendEmailBtn.setEnabled(true);
    }

    /**
     * An address passes only if it is non-empty and matches Patterns.EMAIL_ADDRESS; text without
     * an at sign fails. Setting the error to null clears a message left by an earlier attempt.
     */
    public boolean validate() {
        boolean valid = true;

        String email = _emailText.getText().toString();

        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            _emailText.setError(getString(R.string.invalid_email_message));
            valid = false;
        } else {
            _emailText.setError(null);
        }

        return valid;
    }

    @Override
    public void onResponse(NetworkManager.RequestId id, List<?> value) {
        // Replies that arrive after the fragment has left its activity are dropped, since its
        // views and host can no longer be used.
        if (getActivity() == null || !isAdded()) return;

        // The first element of the reply is cast to String and shown before the form changes, so a
        // reply must carry a message at index 0.
        AppUtils.getInstance().showToast(getActivity(), (String) value.get(0), Toast.LENGTH_LONG);
        onSendEmailSuccess();
    }

    @Override
    public void onError(NetworkManager.RequestId id, String errorMessage) {
        if (getActivity() == null || !isAdded()) return;

        // A null message shows no toast, but the dialog and the button are still restored.
        onSendEmailFailed(errorMessage);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.btn_send_email:
                sendEmail();
                break;
            // Back goes through the activity's own back handling, the same path as a hardware back
            // press.
            case R.id.back:
                getActivity().onBackPressed();
                break;
        }
    }
}

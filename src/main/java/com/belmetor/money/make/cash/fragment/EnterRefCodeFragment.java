/*
 * Runs the referral-code step of setup, with a code field, a finish button and a skip link. When
 * the view is created, an invite code stored in Settings under app_invite_ref_code is placed in
 * the field and locked. Finish validates the field, shows a progress dialog and passes the code to
 * User.sendReferralCode with this fragment as listener, which then answers through onResponse or
 * onError. A successful reply and a skip both end in SetupActivity.onFinishSetupProcess, and both
 * clear the stored invite code.
 */
package com.belmetor.money.make.cash.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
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
import com.belmetor.money.make.cash.util.Settings;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EnterRefCodeFragment extends Fragment implements IDataResponseEventListener, View.OnClickListener {
    private static final String TAG = "RefActivity";

    @Bind(R.id.input_referral_code)
    EditText _refCodeText;
    @Bind(R.id.btn_finish)
    Button _finishButton;
    @Bind(R.id.skip)
    TextView _skip;

    /**
     * Created with the host activity in onCreateView and reused for every send; onPause dismisses
     * it so it is not left showing over a paused screen.
     */
    ProgressDialog progressDialog;

    public static EnterRefCodeFragment newInstance() {
        EnterRefCodeFragment fragment = new EnterRefCodeFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enter_referral_code, container, false);
        progressDialog = new ProgressDialog(getActivity());

        ButterKnife.bind(this, view);

        // Runs after bind because it writes to _refCodeText.
        handleAppInviteRefCodeIfExist();

        _skip.setOnClickListener(this);
        _finishButton.setOnClickListener(this);
        return view;
    }

    /**
     * Only a non-empty stored code is applied; a missing or empty one leaves the field blank and
     * editable.
     */
    private void handleAppInviteRefCodeIfExist(){
        if(Settings.getInstance().contains("app_invite_ref_code")){
            String appInviteRefCode = (String)Settings.getInstance().getObjectPreference("app_invite_ref_code","");
            if(!StringUtils.isEmpty(appInviteRefCode)){
                _refCodeText.setText(appInviteRefCode);
                _refCodeText.setEnabled(false);
            }
        }
    }

    /**
     * The contains check makes this a no-op when nothing is stored, so calling it twice is
     * harmless.
     */
    private void removeAppInviteRefCode(){
        if(Settings.getInstance().contains("app_invite_ref_code")){
            Settings.getInstance().removeObjectPreference("app_invite_ref_code");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    /**
     * An empty field goes straight to onReferralFailed, so the user sees both the field error and
     * the invalid-code toast. Otherwise the button stays disabled until a reply re-enables it,
     * which keeps repeated taps from sending the code more than once.
     */
    public void sendCode() {
        LogUtil.d("set ref code");

        if (!validate()) {
            onReferralFailed();
            return;
        }

        _finishButton.requestFocus();
        _finishButton.setEnabled(false);

        ((SetupActivity) getActivity()).hideKeyboard();

        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.checking_message));
        progressDialog.show();

        String refCode = _refCodeText.getText().toString();

        // The text is read after validation, so it is never empty here.
        User.getInstance().sendReferralCode(getActivity(), refCode, this);
    }

    public void onReferralSuccess() {
        progressDialog.dismiss();
        _finishButton.setEnabled(true);
    }

    public void onReferralFailed() {
        AppUtils.getInstance().showToast(getActivity(),
                getString(R.string.invalid_ref_code_message), Toast.LENGTH_LONG);
        progressDialog.dismiss();
        _finishButton.setEnabled(true);
    }

    /**
     * Only emptiness is checked; whether the code is accepted is decided by the request. Setting
     * the error to null clears a message left by an earlier attempt.
     */
    public boolean validate() {
        boolean valid = true;
        String refCode = _refCodeText.getText().toString();

        if (refCode.isEmpty()) {
            _refCodeText.setError(getString(R.string.empty_ref_code_message));
            valid = false;
        } else {
            _refCodeText.setError(null);
        }

        return valid;
    }

    @Override
    public void onResponse(NetworkManager.RequestId id, List<?> value) {
        // The code is stored as redeemed even when the reply arrives after the fragment is
        // detached, when the toast and the host cannot be used.
        removeAppInviteRefCode();
        User.getInstance().setRefCodeAsRedeemed();
        if (getActivity() == null || !isAdded()) return;

        // The first element of the reply list is cast to String and shown, so a successful reply
        // must carry a message at index 0.
        AppUtils.getInstance().showToast(getActivity(), (String) value.get(0), Toast.LENGTH_LONG);
        onReferralSuccess();
        ((SetupActivity) getActivity()).onFinishSetupProcess(24);
    }

    @Override
    public void onError(NetworkManager.RequestId id, String errorMessage) {
        if (getActivity() == null || !isAdded()) return;

        // Any error, even without a message, shows the invalid-code toast and restores the dialog
        // and the button.
        onReferralFailed();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_finish:
                sendCode();
                break;
            // Skipping sends no request and clears any stored invite code after handing control to
            // the activity.
            case R.id.skip:
                ((SetupActivity) getActivity()).onFinishSetupProcess(23);
                removeAppInviteRefCode();
                break;
        }
    }
}

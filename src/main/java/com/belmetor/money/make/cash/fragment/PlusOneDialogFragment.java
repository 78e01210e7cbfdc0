/*
 * Shows a dialog holding a Google +1 button below a thin colored line, and reports a completed +1
 * to the share screen. onAttach stores the context that onCreateDialog uses to build the views;
 * onResume, which runs after the dialog exists, initializes the button with the app's store-style
 * URL (a string prefix plus the package name) and request code 9. When the +1 activity returns
 * RESULT_OK with code 9, onActivityResult notifies a ShareFragment target, logs an event and
 * cancels the dialog after a 1300 ms delay.
 */
package com.belmetor.money.make.cash.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmetor.money.make.cash.ApplicationState;
import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.analytic.IAnalyticsTracker;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.plus.PlusOneButton;

/**
 * Plus One DialogFragment
 */
public class PlusOneDialogFragment extends DialogFragment implements
        PlusOneButton.OnPlusOneClickListener, IAnalyticsTracker {
    public final static String TAG = PlusOneDialogFragment.class.getSimpleName();
    PlusOneButton mPlusOneStandardButtonWithAnnotation;
    FrameLayout plusOneLayout;
    Button mBtnSend;
    TextView mPrivacy;
    /**
     * Assigned in onCreateDialog; closeDialog depends on it having been built.
     */
    AlertDialog dialog;

    /**
     * Set in onAttach, which runs before onCreateDialog, so the dialog views can be built with it.
     */
    private Context mContext;

    public static PlusOneDialogFragment newInstance() {
        PlusOneDialogFragment plusOneDialogFragment = new PlusOneDialogFragment();
        return plusOneDialogFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        //Refresh plus one button
        mPlusOneStandardButtonWithAnnotation.initialize(
                getString(R.string.plus_one_link_url_prefix) + getActivity().getApplicationInfo().packageName,
                9);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Vertical, centered layout: the separator line goes first, then the +1 layout beneath it.
        LinearLayout rootView= new LinearLayout(mContext);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.addView(createHorizontalLine());
        rootView.setGravity(Gravity.CENTER);

        rootView.addView(preparePlusOne(), new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // The custom view is placed under the dialog's title and message, with the launcher icon
        // shown beside the title.
        dialog = new AlertDialog.Builder(mContext)
                .setIcon(getResources().getDrawable(R.mipmap.ic_launcher))
                .setTitle(getString(R.string.plus_one_title_text))
                .setMessage(getString(R.string.plus_one_message_text))
                .setView(rootView)
                .create();

        return dialog;
    }

    private FrameLayout preparePlusOne() {

        plusOneLayout = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.plus_one_layout, null);

        // Alpha 0.80 draws the +1 area at 80% opacity.
        plusOneLayout.setAlpha(.80f);

        mPlusOneStandardButtonWithAnnotation = (PlusOneButton) plusOneLayout.findViewById(R.id.plus_one_button);
        mPlusOneStandardButtonWithAnnotation.setOnPlusOneClickListener(this);

        return plusOneLayout;
    }

    private View createHorizontalLine() {
        // The separator fills the width and is 2 pixels tall, since LayoutParams sizes are in
        // pixels.
        return createLine(LinearLayout.LayoutParams.MATCH_PARENT, 2);
    }

    private View createLine(int width, int height) {
        View line = new View(mContext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        line.setLayoutParams(layoutParams);
        line.setBackgroundColor(getResources().getColor(R.color.bg_plus_one_color));
        return line;
    }

    public void closeDialog() {
        dialog.cancel();
    }

    @Override
    public void onPlusOneClick(Intent intent) {
        // Only a non-null intent is launched, with code 9 so its result reaches onActivityResult.
        if(intent != null)
            startActivityForResult(intent, 9);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case 9:
                if (resultCode == Activity.RESULT_OK) {

                    // Only a ShareFragment set as the target is told about the +1; any other
                    // target or none gets no callback.
                    Fragment targetFrag = getTargetFragment();
                    if(targetFrag instanceof ShareFragment)
                        ((ShareFragment)targetFrag).performShareAction(ShareFragment.ShareItemTypes.Plus_One_Android, -1);

                    // The dialog stays open for 1300 ms before it is cancelled; the Handler posts
                    // to the looper of the thread creating it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeDialog();
                        }
                    }, 1300);

                    sendEvent(null, "Plus one is done", null);
                }

                break;
            default:
                break;
        }
    }

    /**
     * A null category becomes "Action"; the label argument is not sent. Requires an attached
     * activity to reach the tracker.
     */
    @Override
    public void sendEvent(String category, String action, String label) {
        ((ApplicationState)getActivity().getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory((category == null)? "Action" : category)
                .setAction(action)
                .build());
    }

    /**
     * No screen view is reported for this dialog.
     */
    @Override
    public void sendPage() {

    }
}

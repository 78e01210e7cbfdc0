/*
 * Shows a dialog holding a like button for the app's page, with its content built in code.
 * onCreateDialog stacks a thin coloured line and a LikeView in a vertical layout and wraps them in
 * an AlertDialog with icon, title and message. When the like flow returns its result to
 * onActivityResult, a confirmed like with a ShareFragment as target fragment triggers that
 * fragment's share action, a toast and an analytics event, and the dialog closes 1300 ms later. A
 * like view error closes the dialog at once and is logged and reported to Firebase crash
 * reporting.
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
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.facebook.share.widget.LikeView;
import com.belmetor.money.make.cash.ApplicationState;
import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.analytic.IAnalyticsTracker;
import com.belmetor.money.make.cash.util.AppUtils;
import com.belmetor.money.make.cash.util.LogUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.crash.FirebaseCrash;

public class LikeUsDialogFragment extends DialogFragment
        implements IAnalyticsTracker, LikeView.OnErrorListener {
    public final static String TAG = LikeUsDialogFragment.class.getSimpleName();

    /**
     * Set in onAttach, which runs before onCreateDialog, and used to build every view and the
     * dialog.
     */
    private Context mContext;

    Button mBtnSend;
    /**
     * Kept so closeDialog and setSendButtonDisabled can reach the dialog; both need onCreateDialog
     * to have run first.
     */
    AlertDialog dialog;

    /**
     * Created fresh in prepareLikeView each time the dialog is built; onActivityResult forwards
     * the like result to it.
     */
    private CallbackManager mCallbackManager;

    public static LikeUsDialogFragment newInstance() {
        LikeUsDialogFragment likeUsDialogFragment = new LikeUsDialogFragment();
        return likeUsDialogFragment;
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
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout rootView = new LinearLayout(mContext);
        rootView.setOrientation(LinearLayout.VERTICAL);
        // The line is added before the like view, so it sits above it.
        rootView.addView(createHorizontalLine());
        rootView.setGravity(Gravity.CENTER);
        rootView.addView(prepareLikeView(),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        dialog = new AlertDialog.Builder(mContext)
                .setIcon(getResources().getDrawable(R.mipmap.ic_launcher))
                .setTitle(getString(R.string.like_us_title_text))
                .setMessage(getString(R.string.like_us_message_text))
                .setView(rootView)
                .create();

        return dialog;
    }

    private LikeView prepareLikeView() {
        mCallbackManager = CallbackManager.Factory.create();
        LikeView likeView = (LikeView) LayoutInflater.from(mContext).inflate(R.layout.facebook_like_view, null);
        // Setting this fragment makes the like view launch its dialog from here, so the result
        // comes back to this fragment's onActivityResult.
        likeView.setFragment(this);

        likeView.setLikeViewStyle(LikeView.Style.BOX_COUNT);
        likeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
        likeView.setObjectIdAndType(getString(R.string.facebook_app_page), LikeView.ObjectType.PAGE);
        likeView.setPadding(0, 20, 0, 20);
        likeView.setOnErrorListener(this);

        return likeView;
    }

    public void setSendButtonDisabled() {
        mBtnSend = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        mBtnSend.setEnabled(false);
    }

    private View createHorizontalLine() {
        // A full-width line two pixels tall, coloured with bg_plus_one_color.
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code of the Facebook like dialog
            case 64209: {
                // The callback manager is null if the dialog was never built, so the forward is
                // skipped then.
                if (mCallbackManager != null) {
                    mCallbackManager.onActivityResult(requestCode, resultCode, data);
                }
                // Only an OK result is treated as a like; any other result leaves the dialog open.
                if (resultCode == Activity.RESULT_OK) {
                    onLikeClick(data);
                    // The Handler is bound to the current thread's looper, so the close runs on
                    // that same thread 1300 ms later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeDialog();
                        }
                    }, 1300);
                }
                break;
            }
        }
    }

    @Override
    public void onError(FacebookException error) {
        closeDialog();
        LogUtil.d(error.getMessage());
        FirebaseCrash.report(error);
    }

    public void onLikeClick(Intent data) {
        // The result bundle is read from RESULT_ARGS under the protocol extras, and
        // object_is_liked decides whether the like counts.
        if (data.getExtras() != null || "com.facebook.platform.action.request.LIKE_DIALOG".equals(data.getStringExtra("com.facebook.platform.protocol.PROTOCOL_ACTION"))) {
            Bundle result = data.getExtras().getBundle("com.facebook.platform.protocol.RESULT_ARGS");
            if (result != null) {
                boolean objectIsLiked = result.getBoolean("object_is_liked");
                Fragment targetFragment = getTargetFragment();
                // A like that was undone, or a target that is not a ShareFragment, ends here with
                // no share action, toast or event.
                if (!objectIsLiked || !(targetFragment instanceof ShareFragment)) return;

                ((ShareFragment) targetFragment).performShareAction(ShareFragment.ShareItemTypes.Like_Us_Facebook, -1);
                AppUtils.getInstance().showToast(getActivity(),
                        result.getString("social_sentence"), Toast.LENGTH_SHORT);
                // A null category sends the event under the default category.
                sendEvent(null, "Like Us is done", null);
            }
        }
    }

    @Override
    public void sendPage() {

    }

    /**
     * A null category falls back to Action; the hit is built from category and action and sent
     * through the application's default tracker, reached through getActivity, so the fragment must
     * be attached when this runs.
     */
    @Override
    public void sendEvent(String category, String action, String label) {
        ((ApplicationState) getActivity().getApplication()).getDefaultTracker()
                .send(new HitBuilders.EventBuilder()
                        .setCategory(category == null ? "Action" : category)
                        .setAction(action)
                        .build());
    }
}

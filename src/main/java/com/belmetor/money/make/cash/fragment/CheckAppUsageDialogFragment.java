/*
 * A non-cancelable dialog that shows a message built from a format string and an offer name, with
 * a title-bar icon and an animated image. newInstance stores the offer name in the arguments
 * bundle. onCreateView reads the name back to fill the message, sets title and style, and starts
 * the image's animation when its drawable is Animatable. sendEvent reports to the application's
 * default tracker; sendPage sends nothing.
 */
package com.belmetor.money.make.cash.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmetor.money.make.cash.ApplicationState;
import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.analytic.IAnalyticsTracker;
import com.google.android.gms.analytics.HitBuilders;

public class CheckAppUsageDialogFragment extends DialogFragment implements IAnalyticsTracker {

    public static final String TAG = CheckAppUsageDialogFragment.class.getSimpleName();

    /**
     * Argument key written by newInstance and read back in onCreateView.
     */
    private static String EXTRA_OFFER_NAME = "offer_name";

    private String mOfferName;

    ImageView animatedImg;

    public CheckAppUsageDialogFragment() {}

    /**
     * Create the dialog through this factory: onCreateView reads the arguments, and with the plain
     * constructor getArguments() returns null and the read throws NullPointerException.
     */
    public static CheckAppUsageDialogFragment newInstance( String offerName ) {
        CheckAppUsageDialogFragment checkAppUsageDialogFragment = new CheckAppUsageDialogFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_OFFER_NAME, offerName);
        checkAppUsageDialogFragment.setArguments(args);
        return checkAppUsageDialogFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setting the left icon needs FEATURE_LEFT_ICON to have been requested first, which
        // happens in onCreateView, which runs before this callback.
        getDialog().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_app_usage);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialog_check_app_usgae, container, false);

        mOfferName = getArguments().getString(EXTRA_OFFER_NAME);

        ((TextView)v.findViewById(R.id.content_text)).setText(String.format(getString(R.string.check_app_usage_message_text), mOfferName));
        getDialog().setTitle(R.string.check_app_usage_title_text);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyCustomDialog);

        // Title bar with an icon on the left.
        getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);

        // Back presses and outside touches cannot dismiss the dialog, so code must close it.
        setCancelable(false);

        animatedImg = (ImageView) v.findViewById(R.id.animated_image);

        // The animation starts only when the drawable is Animatable; otherwise the image stays
        // static.
        Drawable animDrawable = animatedImg.getDrawable();

        // If it is an animated vector
        if (animDrawable instanceof Animatable) {
            ((Animatable) animDrawable).start();
        }

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void sendPage() {}

    /**
     * A null category becomes "Action"; this requires the dialog to be attached to an activity.
     */
    @Override
    public void sendEvent(String category, String action, String label) {
        // Get tracker.
        ((ApplicationState)getActivity().getApplication()).getDefaultTracker()
                .send(new HitBuilders.EventBuilder()
                        .setCategory(category == null ? "Action" : category)
                        .setAction(action)
                        .build());
    }
}

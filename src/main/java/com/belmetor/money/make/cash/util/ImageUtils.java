/*
 * Image helpers for ImageView: a Glide target that turns each loaded bitmap into a circular
 * drawable, and a method that sets a drawable resource through ContextCompat.
 */
package com.belmetor.money.make.cash.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

/**
 * Static helpers only; no state is kept between calls.
 */
public class ImageUtils {

    /**
     * A Glide target that shows the loaded bitmap as a circle in imageView.
     */
    public static BitmapImageViewTarget getCircleImageView(final Context context, final ImageView imageView) {
        return new BitmapImageViewTarget(imageView) {
            @Override
            protected void setResource(Bitmap resource) {
                // Overriding setResource replaces Glide's default of setting the bitmap directly,
                // so the view gets the rounded drawable instead.
                RoundedBitmapDrawable circularDrawable =
                        RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                // setCircular rounds with a radius of half the shorter side, so a bitmap that is
                // not square is shown as a centred circle.
                circularDrawable.setCircular(true);
                imageView.setImageDrawable(circularDrawable);
            }
        };
    }

    public static void setImageViewDrawable(Context context, ImageView imageView, int drawableResId) {
        // ContextCompat picks the right getDrawable call for the running API level and uses the
        // context's theme.
        imageView.setImageDrawable(ContextCompat.getDrawable(context, drawableResId));
    }
}

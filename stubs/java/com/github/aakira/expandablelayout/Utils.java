// Stand-in for expandable-layout (com.github.aakira:expandable-layout): com.github.aakira.expandablelayout.Utils.
package com.github.aakira.expandablelayout;

import android.animation.TimeInterpolator;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

/**
 * Turns the library's interpolator type numbers into Android interpolator objects, creating a new
 * one on each call.
 */
public class Utils {

    public static final int LINEAR_OUT_SLOW_IN_INTERPOLATOR = 9;

    /** The library's interpolator types 0 to 10; any other number gives a linear one. */
    public static TimeInterpolator createInterpolator(int interpolatorType) {
        switch (interpolatorType) {
            case 0: return new AccelerateDecelerateInterpolator();
            case 1: return new AccelerateInterpolator();
            case 2: return new AnticipateInterpolator();
            case 3: return new AnticipateOvershootInterpolator();
            case 4: return new BounceInterpolator();
            case 5: return new DecelerateInterpolator();
            case 6: return new FastOutLinearInInterpolator();
            case 7: return new FastOutSlowInInterpolator();
            case LINEAR_OUT_SLOW_IN_INTERPOLATOR: return new LinearOutSlowInInterpolator();
            case 10: return new OvershootInterpolator();
            // Type 8 also lands here and gets a linear interpolator.
            default: return new LinearInterpolator();
        }
    }
}

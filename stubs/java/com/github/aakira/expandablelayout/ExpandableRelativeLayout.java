// Stand-in for expandable-layout (com.github.aakira:expandable-layout): com.github.aakira.expandablelayout.ExpandableRelativeLayout.
package com.github.aakira.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that is either open (its full measured height) or closed (height 0).
 * toggle() animates between the two; setExpanded() sets the state at once. Starts closed.
 */
public class ExpandableRelativeLayout extends RelativeLayout {

    private static final int DURATION = 300;

    private boolean expanded;
    private TimeInterpolator interpolator = new LinearInterpolator();
    private ExpandableLayoutListener listener;
    private ValueAnimator animator;
    private int fullHeight;
    /** The height while animating, otherwise -1. */
    private int animatedHeight = -1;

    /**
     * Ignores attrs, unlike the library, which reads ael_expanded, ael_duration, ael_interpolator
     * and ael_orientation from them, so here the layout always starts closed and folds vertically.
     */
    public ExpandableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        fullHeight = getMeasuredHeight();
        int height = animatedHeight >= 0 ? animatedHeight : (expanded ? fullHeight : 0);
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        if (animator != null) animator.cancel();
        this.expanded = expanded;
        requestLayout();
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setListener(ExpandableLayoutListener listener) {
        this.listener = listener;
    }

    /** Opens a closed layout or closes an open one; isExpanded() answers the new state at once. */
    public void toggle() {
        boolean open = !expanded;
        if (listener != null) {
            if (open) listener.onPreOpen();
            else listener.onPreClose();
        }
        // Cancels a running animation and reverses from the current height, unlike the library,
        // which ignores a toggle while animating.
        if (animator != null) animator.cancel();
        expanded = open;
        animator = ValueAnimator.ofInt(getHeight(), open ? fullHeight : 0);
        animator.setDuration(DURATION);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animatedHeight = (Integer) animation.getAnimatedValue();
                requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animatedHeight = -1;
                requestLayout();
            }
        });
        animator.start();
    }
}

// Stand-in for expandable-layout (com.github.aakira:expandable-layout): com.github.aakira.expandablelayout.ExpandableLayoutListener.
package com.github.aakira.expandablelayout;

/**
 * Told before the layout opens or closes.
 */
public interface ExpandableLayoutListener {

    /**
     * The library's interface also declares onAnimationStart, onAnimationEnd, onOpened and
     * onClosed.
     */
    void onPreOpen();

    void onPreClose();
}

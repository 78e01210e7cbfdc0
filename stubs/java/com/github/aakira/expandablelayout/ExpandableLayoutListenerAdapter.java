// Stand-in for expandable-layout (com.github.aakira:expandable-layout): com.github.aakira.expandablelayout.ExpandableLayoutListenerAdapter.
package com.github.aakira.expandablelayout;

/**
 * Gives empty bodies to only the pre-open and pre-close callbacks.
 */
public abstract class ExpandableLayoutListenerAdapter implements ExpandableLayoutListener {

    @Override
    public void onPreOpen() {
    }

    @Override
    public void onPreClose() {
    }
}

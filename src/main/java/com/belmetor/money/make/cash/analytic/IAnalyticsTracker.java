/*
 * Sends analytics events, each with a category, action and label, and page views.
 */
package com.belmetor.money.make.cash.analytic;

public interface IAnalyticsTracker {
    void sendEvent(String category, String action, String label);

    void sendPage();
}

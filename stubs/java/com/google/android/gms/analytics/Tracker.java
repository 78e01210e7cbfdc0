// Stand-in for Google Analytics (play-services-analytics): com.google.android.gms.analytics.Tracker.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends hits to the log (tag "Analytics") instead of to Google. The screen name goes with every hit as "&cd".
 */
public class Tracker {

    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) hit.put("&cd", screenName);
        Log.i("Analytics", "hit " + hit);
    }
}

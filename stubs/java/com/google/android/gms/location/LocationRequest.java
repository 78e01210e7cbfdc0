// Stand-in for Google Play services (play-services-location): com.google.android.gms.location.LocationRequest.
package com.google.android.gms.location;

/**
 * How often updates are wanted. Only the interval reaches the LocationManager; the fastest interval
 * and the priority have no counterpart there.
 */
public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * This starts at 0 here; Play services defaults to one hour.
     */
    private long interval;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}

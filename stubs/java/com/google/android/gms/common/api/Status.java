// Stand-in for Google Play services (play-services-base): com.google.android.gms.common.api.Status.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

/**
 * The status of a call; code 0 is success.
 */
public final class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Only 0 succeeds here; Play services counts any code up to 0 as success.
     */
    public boolean isSuccess() {
        return statusCode == 0;
    }

    /** No Play services screen can resolve a status here. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}

// Stand-in for Google Play services (play-services-base): com.google.android.gms.common.api.PendingResult.
package com.google.android.gms.common.api;

/**
 * The result of a call. The stand-in's calls finish at once, so the callback gets the result as it is set.
 */
public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}

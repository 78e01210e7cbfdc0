// Stand-in for Firebase Crash Reporting (firebase-crash): com.google.firebase.crash.FirebaseCrash.
package com.google.firebase.crash;

import android.util.Log;

/**
 * Reports and log lines go to the device log (tag "FirebaseCrash") instead of to Firebase.
 */
public final class FirebaseCrash {

    private static final String TAG = "FirebaseCrash";

    private FirebaseCrash() {
    }

    public static void report(Throwable throwable) {
        Log.e(TAG, "report", throwable);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }
}

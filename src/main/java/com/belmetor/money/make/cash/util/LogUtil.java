/*
 * Static helpers that pass debug, info and error messages to the Android log. All three use the
 * single TAG below, so every app message can be filtered by one tag.
 */
package com.belmetor.money.make.cash.util;

import android.util.Log;

/**
 * Writes to android.util.Log under one tag. A null message is written as "null".
 */
public class LogUtil {

    private static final String TAG = "LogUtil";

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void i(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}

package com.belmetor.money.make.cash.util;

import android.util.Log;

/**
 * Writes to android.util.Log under one tag; the given parts are joined into one message.
 */
public class LogUtil {

    private static final String TAG = "LogUtil";

    public static void d(String... messages) {
        Log.d(TAG, join(messages));
    }

    public static void i(String... messages) {
        Log.i(TAG, join(messages));
    }

    public static void e(String... messages) {
        Log.e(TAG, join(messages));
    }

    private static String join(String... messages) {
        StringBuilder sb = new StringBuilder();
        for (String message : messages) {
            sb.append(message);
        }
        return sb.toString();
    }
}

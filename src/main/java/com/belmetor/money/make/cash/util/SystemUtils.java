/*
 * A lazily created singleton whose one job is to post a Runnable onto the main looper, so code on
 * other threads can reach the UI.
 */
package com.belmetor.money.make.cash.util;

import android.os.Handler;
import android.os.Looper;

public class SystemUtils {

    private static SystemUtils instance = null;

    public static SystemUtils getInstance() {
        if (instance == null) {
            instance = new SystemUtils();
        }
        return instance;
    }

    /**
     * Posts the runnable to the main thread's looper.
     */
    public void runOnUIThread(Runnable runnable) {
        // post returns at once and the runnable runs later, even when the caller is already on the
        // main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

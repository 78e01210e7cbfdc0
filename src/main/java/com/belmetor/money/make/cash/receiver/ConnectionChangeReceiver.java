/*
 * Tracks whether the device has an active or connecting network, in a static flag shared by the
 * receiver and static callers. Each broadcast and each isOnline call queries ConnectivityManager
 * again, and any check that finds no network also shows a long "no connection" toast.
 */
package com.belmetor.money.make.cash.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.belmetor.money.make.cash.ApplicationState;
import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.util.AppUtils;
import com.belmetor.money.make.cash.util.LogUtil;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    public static Context mContext;
    private static boolean mIsOnline;
    private static String TAG = "ConnectionChangeReceiver";

    public void onReceive(Context context, Intent intent) {
        // The application context is stored rather than the receiver's, because the static field
        // outlives this call.
        mContext = context.getApplicationContext();
        update(mContext);

        LogUtil.i(TAG + " - onRecieve() - mIsOnline = " + mIsOnline);
    }

    public static boolean isOnline() {
        // Fresh state is queried on every call instead of trusting the last broadcast, so calling
        // this while offline shows the toast again.
        update(ApplicationState.getAppContext());
        return mIsOnline;
    }

    public static void update(Context context) {
        // With a null context nothing is queried, and the flag keeps its previous value, which is
        // false before any successful check.
        if (context != null) {
            mContext = context;
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            mIsOnline = netInfo != null && netInfo.isConnectedOrConnecting();

            if (!mIsOnline) {
                showNoConnectionPopUp(context);
            }
        }
    }

    public static void showNoConnectionPopUp(Context context) {
        AppUtils.showToast(context, context.getString(R.string.no_connection_error), Toast.LENGTH_LONG);
    }
}

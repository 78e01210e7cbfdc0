/*
 * Runs queued background work for FCM registration, chosen by the intent's "key" extra.
 * "subscribe" and "unsubscribe" loop over the String array in the "topic" extra. "send_token"
 * fetches the instance ID token, stores it through DeviceUtils and uploads it via User. The upload
 * outcome is recorded in the "sentTokenToServer" preference by the listener field; any other or
 * missing key does nothing.
 */
package com.belmetor.money.make.cash.fcm;

import android.app.IntentService;
import android.content.Intent;

import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.util.DeviceUtils;
import com.belmetor.money.make.cash.util.LogUtil;
import com.belmetor.money.make.cash.util.Settings;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    /**
     * Shared by every send_token run: success stores true and failure stores false under the same
     * preference key.
     */
    IDataResponseEventListener sendTokenToServerResponseEventListener = new IDataResponseEventListener() {
        @Override
        public void onResponse(NetworkManager.RequestId requestId, List<?> values) {
            Settings.getInstance().setObjectPreference("sentTokenToServer", true);
        }

        @Override
        public void onError(NetworkManager.RequestId requestId, String errorMsg) {
            Settings.getInstance().setObjectPreference("sentTokenToServer", false);
        }
    };

    public RegistrationIntentService() {
        // IntentService needs this no-argument constructor to be instantiated; TAG names its
        // worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String key = intent.getStringExtra("key");
            // A null key is mapped to "" because switching on a null String throws
            // NullPointerException; "" then falls to the default branch.
            switch (key == null ? "" : key) {
                case "subscribe":
                    // subscribe to topics
                    final String[] subscribeTopics = intent.getStringArrayExtra("topic");
                    // The caller must supply the "topic" String array; iterating a missing (null)
                    // extra throws NullPointerException.
                    for (String topic : subscribeTopics) {
                        subscribeToTopic(topic);
                    }
                    break;
                case "unsubscribe":
                    // unsubscribe from topics
                    final String[] unsubscribeTopics = intent.getStringArrayExtra("topic");
                    for (String topic : unsubscribeTopics) {
                        unsubscribeFromTopic(topic);
                    }
                    break;
                case "send_token":
                    // get new instance ID token
                    registerFCM();
                    break;
                default:
                    // if key not present or empty.
                    break;
            }

        }
    }

    private void registerFCM() {
        FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
        try {
            String token = instanceID.getToken();
            // The token is stored even when it is null, but only a non-null token is uploaded.
            DeviceUtils.setRegistrationId(token);
            LogUtil.d( "FCM Registration Token: " + token);

            if( token != null ) sendRegistrationToServer(token);

        } catch(Exception e) {
            // Any exception from fetching or uploading is reported to Firebase Crash and logged,
            // leaving the sentTokenToServer preference unchanged.
            FirebaseCrash.report(e);
            LogUtil.e("Failed to complete token refresh");
            e.printStackTrace();
        }
    }

    /**
     * Sends the user's FCM token to the server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(final String token) {
        User.getInstance().sendFCM(getApplicationContext(), token, sendTokenToServerResponseEventListener);
    }

    /**
     * Subscribe to the given FCM topic.
     */
    public void subscribeToTopic(String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }

}

/*
 * Builds the sign-out POST request and resets local state once the server accepts it. The request
 * sends the user id and device id from a Data holder and is always tagged PostSignOut. On success
 * the handler clears all settings but keeps the country code and the device token, and on a forced
 * logout it also keeps the money balance. It then notifies the listener on the UI thread, and
 * failures go to the base class's onRequestFailed.
 */
package com.belmetor.money.make.cash.network.request.post;

import android.content.Context;

import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.network.INetworkRequestBuilder;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.network.Request;
import com.belmetor.money.make.cash.network.ResponseHandlerBase;
import com.belmetor.money.make.cash.util.DeviceUtils;
import com.belmetor.money.make.cash.util.Settings;
import com.belmetor.money.make.cash.util.SystemUtils;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;

public class RequestSignOut implements INetworkRequestBuilder {

    public RequestSignOut() {
    }

    @Override
    public Request createRequest(Context context, NetworkManager.RequestId requestId, Object data) {
        return new Request.Builder()
                .create(createURL(context, data), NetworkManager.RequestId.PostSignOut, data)
                .setParams(getParams((Data) data)).setHeaders(NetworkManager.getHeaders(context))
                .setRequestType(Request.RequestMethod.String_POST).build();
    }

    @Override
    public String createURL(Context context, Object data) {
        return context.getString(R.string.api_base_url) + context.getString(R.string.api_signout);
    }

    public HashMap<String, String> getParams(Data data) {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", data.getUserId());
        params.put("device_id", data.getDeviceId());
        return params;
    }


    public class ResponseHandler extends ResponseHandlerBase {

        public ResponseHandler(Context context, Request request, IDataResponseEventListener eventListener) {
            super(context, request, eventListener);
        }

        @Override
        public void onRequestSuccess(String response) {
            // Reads back the Data given to createRequest, which tells whether this was a forced
            // logout.
            final Data data = (Data) getRequest().getData();
            // Stays 0 on a normal logout, where it is never written back.
            double money = 0;
            try {
                if (data.isForcedLogout()) {
                    money = User.getInstance().getMoney();
                }
                // These values are read before clearAll and written back after it, so the country
                // code and device token outlive the reset.
                String countryCode = User.getInstance().getCountryCode();
                String deviceToken = DeviceUtils.getDeviceID();

                Settings.getInstance().clearAll();
                User.getInstance().setCountryCode(countryCode);
                Settings.getInstance().setObjectPreference("device_id_token", deviceToken);

                // Only a forced logout restores the balance read above; a normal logout leaves
                // whatever clearAll left.
                if (data.isForcedLogout()) {
                    User.getInstance().setMoney(money);
                }

                // The reset above runs even when no listener is set; only the callback depends on
                // the listener.
                if (getEventListener() != null) {
                    SystemUtils.getInstance().runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            getEventListener().onResponse(getRequest().getRequestId(), null);
                        }
                    });
                }
            } catch (RuntimeException exception) {
                FirebaseCrash.report(exception);
                onRequestFailed(getRequest().getRequestId(), exception);
            }
        }
    }

    public class Data {
        private String _userId;
        private String _deviceId;
        /**
         * True marks a forced logout, which keeps the money balance through the reset.
         */
        private boolean _forceLogout;


        public Data(String userId, String deviceId, boolean forceLogout) {
            this._userId = userId;
            this._deviceId = deviceId;
            this._forceLogout = forceLogout;
        }

        public String getUserId() {
            return _userId;
        }

        public String getDeviceId() {
            return _deviceId;
        }

        public boolean isForcedLogout() {
            return _forceLogout;
        }
    }

}

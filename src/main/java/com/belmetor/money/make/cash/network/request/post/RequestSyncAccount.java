/*
 * Builds the account-sync POST request, which sends the access and refresh tokens together with
 * the device id, OS version and app version from a Data holder. The request is always tagged
 * PostSyncAccount and carries the shared headers from NetworkManager. The reply body is not read.
 * A success only tells the listener, on the UI thread and with null data, and failures fall to the
 * base class's onRequestFailed.
 */
package com.belmetor.money.make.cash.network.request.post;

import android.content.Context;

import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.network.INetworkRequestBuilder;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.network.Request;
import com.belmetor.money.make.cash.network.ResponseHandlerBase;
import com.belmetor.money.make.cash.util.SystemUtils;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;

public class RequestSyncAccount implements INetworkRequestBuilder {

    public RequestSyncAccount() {
    }

    @Override
    public Request createRequest(Context context, NetworkManager.RequestId requestId, Object data) {
        return new Request.Builder()
                .create(createURL(context, data), NetworkManager.RequestId.PostSyncAccount, data)
                .setParams(getParams((Data) data)).setHeaders(NetworkManager.getHeaders(context))
                .setRequestType(Request.RequestMethod.String_POST).build();
    }

    @Override
    public String createURL(Context context, Object data) {
        return context.getString(R.string.api_base_url) + context.getString(R.string.api_account_sync);
    }

    /**
     * Builds five string fields, each taken as is from Data; a null value goes into the map as
     * null.
     */
    public HashMap<String, String> getParams(Data data) {
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", data.getAccessToken());
        params.put("refresh_token", data.getRefreshToken());
        params.put("device_id", data.getDeviceId());
        params.put("os_version", data.getOsVersion());
        params.put("app_version", data.getAppVersion());
        return params;
    }


    public class ResponseHandler extends ResponseHandlerBase {

        public ResponseHandler(Context context, Request request, IDataResponseEventListener eventListener) {
            super(context, request, eventListener);
        }

        @Override
        public void onRequestSuccess(String response) {
            // With no listener, a success has no effect at all.
            if (getEventListener() != null) {
                try {
                    // The response string is ignored, so any reply the network layer counts as a
                    // success ends in onResponse with null.
                    SystemUtils.getInstance().runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            getEventListener().onResponse(getRequest().getRequestId(), null);
                        }
                    });
                } catch (RuntimeException exception) {
                    // The exception is reported to Firebase and then sent to onRequestFailed with
                    // this request's id.
                    FirebaseCrash.report(exception);
                    onRequestFailed(getRequest().getRequestId(), exception);
                }
            }
        }
    }

    /**
     * Holds the five values sent by getParams. It is an inner class, so it is created from a
     * RequestSyncAccount instance.
     */
    public class Data {
        private String _accessToken;
        private String _refreshToken;
        private String _deviceId;
        private String _osVersion;
        private String _appVersion;


        public Data(String accessToken, String refreshToken, String deviceId, String osVersion, String appVersion) {
            _accessToken = accessToken;
            _refreshToken = refreshToken;
            _deviceId = deviceId;
            _osVersion = osVersion;
            _appVersion = appVersion;
        }

        public String getRefreshToken() {
            return _refreshToken;
        }

        public String getAccessToken() {
            return _accessToken;
        }

        public String getDeviceId() {
            return _deviceId;
        }


        public String getOsVersion() {
            return _osVersion;
        }

        public String getAppVersion() {
            return _appVersion;
        }
    }

}

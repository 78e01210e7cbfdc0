/*
 * Tells the server that an app is to be marked deleted for a device. It sends the app id, device
 * id and the user's tokens as a POST under the fixed PostSetAppAsDeleted id. The success handler
 * ignores the reply body and only notifies the listener on the UI thread with a null result.
 * Completion is therefore the only signal a caller gets.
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

/**
 * This class contains the Request and Response data related to Delete App.
 */
public class RequestDeleteApp implements INetworkRequestBuilder
{
    /**
     * Holds data information that needs to be sent as part of the request.
     */
    public class Data
    {
        private String _refreshToken;
        private String _accessToken;
        private String _appId;
        private String _deviceId;

        /**
         * The argument order is tokens, deviceId, appId, which differs from the field order.
         * Callers must pass the device id before the app id, or the two are sent swapped.
         */
        public Data(String accessToken, String refreshToken, String deviceId, String appId)
        {
            this._accessToken = accessToken;
            this._refreshToken = refreshToken;
            this._appId = appId;
            this._deviceId = deviceId;
        }

        public String getRefreshToken()
        {
            return this._refreshToken;
        }

        public String getAccessToken()
        {
            return this._accessToken;
        }

        public String getAppId()
        {
            return this._appId;
        }

        public String getDeviceId() { return this._deviceId; }
    }

    /**
     * Handles request response.
     */
    public class ResponseHandler extends ResponseHandlerBase
    {
        public ResponseHandler(Context context, Request request, IDataResponseEventListener eventListener) { super(context, request, eventListener); }

        @Override
        public void onRequestSuccess(String responseValue)
        {

            //Notify subscribers on the UI thread.
            if (this.getEventListener() != null)
            {
                // Only posting the Runnable is guarded; the callback itself runs later on the UI
                // thread, outside this try.
                try
                {
                    SystemUtils.getInstance().runOnUIThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The result is null, so listeners must treat this request id as
                            // carrying no payload.
                            getEventListener().onResponse(getRequest().getRequestId(), null);
                        }
                    });
                }
                catch (RuntimeException ex)
                {
                    FirebaseCrash.report(ex);
                    this.onRequestFailed(this.getRequest().getRequestId(), ex);
                }
            }
        }
    }

    @Override
    public Request createRequest(Context context, NetworkManager.RequestId reqId, Object data)
    {
        // The id given to create is PostSetAppAsDeleted. The Data cast throws ClassCastException
        // for any other payload type.
        return new Request.Builder()
                .create(this.createURL(context, data), NetworkManager.RequestId.PostSetAppAsDeleted, data)
                .setParams(this.getParams((Data)data))
                .setHeaders(NetworkManager.getHeaders(context))
                .setRequestType(Request.RequestMethod.String_POST)
                .build();
    }

    @Override
    public String createURL(Context context, Object data)
    {
        return context.getString(R.string.api_base_url) + context.getString(R.string.api_delete_app);
    }

    public HashMap<String, String> getParams(Data data)
    {
        // Four keys, each taken as-is from Data; null fields become null map values.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", data.getAccessToken());
        params.put("refresh_token", data.getRefreshToken());
        params.put("app_id", data.getAppId());
        params.put("device_id", data.getDeviceId());

        return params;
    }
}

/*
 * Builds the POST that sends a registration id together with the user's tokens and device id, and
 * handles its reply. createRequest casts the payload to Data, getParams maps its four fields to
 * form keys, and createURL joins two strings looked up through the context. On success, the reply
 * body is never read. The listener is simply told on the UI thread with a null result.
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
 * This class contains the Request and Response data related to Create FCM registration request
 */
public class RequestCreateFCM implements INetworkRequestBuilder
{
    /**
     * Holds data information that needs to be sent as part of the request.
     */
    public class Data
    {
        private String _refreshToken;
        private String _accessToken;
        private String _deviceId;
        private String _regId;

        /**
         * Data is an inner class, so it is created through an enclosing RequestCreateFCM instance.
         * All four values are sent unchanged as parameters.
         */
        public Data(String accessToken, String refreshToken, String deviceId, String regId)
        {
            this._accessToken = accessToken;
            this._refreshToken = refreshToken;
            this._deviceId = deviceId;
            this._regId = regId;
        }

        public String getAccessToken()
        {
            return this._accessToken;
        }

        public String getRefreshToken()
        {
            return this._refreshToken;
        }

        public String getDeviceId()
        {
            return this._deviceId;
        }

        public String getRegId()
        {
            return this._regId;
        }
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

            // With no listener nothing happens at all. Because the body is not parsed, whatever it
            // holds counts as success here.
            if (this.getEventListener() != null)
            {
                //Notify subscribers on the UI thread.
                try
                {
                    // The try covers only posting the Runnable. Anything thrown later inside run()
                    // happens on the UI thread, outside this catch.
                    SystemUtils.getInstance().runOnUIThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Null is passed as the result list, so listeners handling this
                            // request id must not dereference it.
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
        // Uses the fixed PostCreateFCM id. The payload must be a RequestCreateFCM.Data, or the
        // cast throws ClassCastException.
        return new Request.Builder()
                .create(this.createURL(context, data), NetworkManager.RequestId.PostCreateFCM, data)
                .setParams(this.getParams((Data)data))
                .setHeaders(NetworkManager.getHeaders(context))
                .setRequestType(Request.RequestMethod.String_POST)
                .build();
    }

    @Override
    public String createURL(Context context, Object data)
    {
        return context.getString(R.string.api_base_url) + context.getString(R.string.api_fcm);
    }

    public HashMap<String, String> getParams(Data data)
    {
        // Keys are access_token, refresh_token, device_id and reg_id. A null field becomes a null
        // value, which HashMap accepts.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", data.getAccessToken());
        params.put("refresh_token", data.getRefreshToken());
        params.put("device_id", data.getDeviceId());
        params.put("reg_id", data.getRegId());

        return params;
    }

}

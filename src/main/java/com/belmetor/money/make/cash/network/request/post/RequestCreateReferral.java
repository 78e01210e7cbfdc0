/*
 * Sends a referral code with the user's tokens as a POST and passes the server's reply text to the
 * listener. createRequest builds the request from Data via getParams, using a URL joined from two
 * strings looked up through the context. ResponseHandler parses the body with Gson, takes the
 * "data" field as a string, and posts a one-element list to the listener on the UI thread. Parse
 * and conversion errors are reported and routed to onRequestFailed instead.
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
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class contains the Request and Response data related to Create Referral request.
 */
public class RequestCreateReferral  implements INetworkRequestBuilder
{
    /**
     * Holds data information that needs to be sent as part of the request.
     */
    public class Data
    {
        private String _accessToken;
        private String _refreshToken;
        private String _refCode;

        /**
         * Data is an inner class, so it is created through an enclosing RequestCreateReferral. The
         * code is sent under the key ref_id.
         */
        public Data(String accessToken, String refreshToken, String refCode)
        {
            this._accessToken = accessToken;
            this._refreshToken = refreshToken;
            this._refCode = refCode;
        }

        public String getAccessToken()
        {
            return this._accessToken;
        }

        public String getRefreshToken()
        {
            return this._refreshToken;
        }

        public String getReferralCode()
        {
            return this._refCode;
        }
    }

    /**
     * Handles request response.
     */
    public class ResponseHandler extends ResponseHandlerBase
    {
        public ResponseHandler(Context context, Request request, IDataResponseEventListener eventListener)
        {
            super(context, request, eventListener);
        }

        @Override
        public void onRequestSuccess(String responseValue)
        {
            final IDataResponseEventListener eventListener = this.getEventListener();

            //Parse response data from JSON string to response entity and notify subscribers.
            try
            {
                // Without a listener the body is not parsed at all, so a malformed reply then goes
                // unreported.
                if (eventListener != null)
                {
                    JsonObject jsonObject = new Gson().fromJson(responseValue, JsonElement.class).getAsJsonObject();
                    final List<String> messages = new ArrayList<String>();
                    // The list always holds exactly one entry: the "data" value, or an empty
                    // string when the key is missing. getAsString throws if "data" is an object or
                    // array, which lands in the catch below.
                    messages.add(jsonObject.has("data") ? jsonObject.get("data").getAsString() : "");

                    SystemUtils.getInstance().runOnUIThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            getEventListener().onResponse(getRequest().getRequestId(), messages);
                        }
                    });
                }
            }
            catch (RuntimeException ex)
            {
                // JsonSyntaxException, the IllegalStateException from getAsJsonObject on a
                // non-object body, and conversion errors are all RuntimeExceptions. Each is
                // reported and becomes a failure for the same request id.
                FirebaseCrash.report(ex);
                this.onRequestFailed(this.getRequest().getRequestId(), ex);
            }
        }
    }

    @Override
    public Request createRequest(Context context, NetworkManager.RequestId reqId, Object data)
    {
        // Uses the fixed PostCreateReferral id. A payload of another type throws
        // ClassCastException at the cast.
        return new Request.Builder()
                .create(this.createURL(context, data), NetworkManager.RequestId.PostCreateReferral, data)
                .setParams(this.getParams((Data)data))
                .setHeaders(NetworkManager.getHeaders(context))
                .setRequestType(Request.RequestMethod.String_POST)
                .build();
    }

    @Override
    public String createURL(Context context, Object data)
    {
        return context.getString(R.string.api_base_url) + context.getString(R.string.api_referral);
    }

    public HashMap<String, String> getParams(Data data)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", data.getAccessToken());
        params.put("refresh_token", data.getRefreshToken());
        // Only three keys are sent; unlike the action and registration requests, no device_id is
        // included.
        params.put("ref_id", data.getReferralCode());

        return params;
    }
}

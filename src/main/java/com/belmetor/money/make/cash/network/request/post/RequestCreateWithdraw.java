/*
 * Submits a withdrawal (payout method, account and amount, plus the user's tokens) and delivers
 * the server's text to the listener. The amount travels as a string and is sent unchanged under
 * the key value. ResponseHandler reads the "data" text or, when that is absent, "errorMessage",
 * and hands a one-element list to the listener on the UI thread. A body carrying errorMessage
 * therefore arrives through onResponse like any other reply.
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
 * This class contains the Request and Response data related to Create Withdraw request.
 */
public class RequestCreateWithdraw implements INetworkRequestBuilder
{
    /**
     * Holds data information that needs to be sent as part of the request.
     */
    public class Data
    {
        private String _refreshToken;
        private String _accessToken;
        private String _methodId;
        private String _accountId;
        private String _amount;

        /**
         * Data is an inner class, so it is created through an enclosing RequestCreateWithdraw. The
         * amount is kept as text, so its format is the caller's choice and is not checked here.
         */
        public Data(String accessToken, String refreshToken, String methodId, String accountId, String amount)
        {
            this._accessToken = accessToken;
            this._refreshToken = refreshToken;
            this._methodId = methodId;
            this._accountId = accountId;
            this._amount = amount;
        }

        public String getRefreshToken()
        {
            return this._refreshToken;
        }

        public String getAccessToken()
        {
            return this._accessToken;
        }

        public String getMethodId()
        {
            return this._methodId;
        }

        public String getAccountId() {return  this._accountId; }

        public String getAmount()
        {
            return this._amount;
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
            final IDataResponseEventListener eventListener = this.getEventListener();

            //Parse response data from JSON string to response entity and notify subscribers.
            try
            {
                // No parsing happens without a listener.
                if (eventListener != null)
                {
                    JsonObject jsonObject = new Gson().fromJson(responseValue, JsonElement.class).getAsJsonObject();
                    final List<String> messages = new ArrayList<String>();
                    // Exactly one message is built: "data" if present, otherwise "errorMessage". A
                    // body with neither makes get return null, and getAsString then throws
                    // NullPointerException, which the catch turns into a failure.
                    messages.add(jsonObject.has("data") ? jsonObject.get("data").getAsString() : jsonObject.get("errorMessage").getAsString());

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
                // Reported, then routed through onRequestFailed with the same request id, so
                // malformed replies reach the listener as failures.
                FirebaseCrash.report(ex);
                this.onRequestFailed(this.getRequest().getRequestId(), ex);
            }
        }
    }

    @Override
    public Request createRequest(Context context, NetworkManager.RequestId reqId, Object data)
    {
        // Uses the fixed PostCreateWithdraw id. The payload must be this class's Data, or the cast
        // throws.
        return new Request.Builder()
                .create(this.createURL(context, data), NetworkManager.RequestId.PostCreateWithdraw, data)
                .setParams(this.getParams((Data)data))
                .setHeaders(NetworkManager.getHeaders(context))
                .setRequestType(Request.RequestMethod.String_POST)
                .build();
    }

    @Override
    public String createURL(Context context, Object data)
    {
        return context.getString(R.string.api_base_url) + context.getString(R.string.api_create_withdraw);
    }

    public HashMap<String, String> getParams(Data data)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", data.getAccessToken());
        params.put("refresh_token", data.getRefreshToken());
        params.put("method_id", data.getMethodId());
        params.put("account_id", data.getAccountId());
        // Example: Data(a, r, "3", "acc-1", "25.00") sends method_id=3, account_id=acc-1 and
        // value=25.00 alongside the two tokens.
        params.put("value", data.getAmount());

        return params;
    }
}

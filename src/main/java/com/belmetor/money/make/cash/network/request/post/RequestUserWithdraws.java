/*
 * Builds the POST request that fetches the user's withdrawals and maps the reply's "data" array to
 * a list of Withdraw objects. The request sends the access and refresh tokens from a Data holder
 * and is always tagged PostGetWithdraws. The list goes to the listener on the UI thread. A reply
 * that cannot be parsed goes to onRequestFailed after a Firebase report.
 */
package com.belmetor.money.make.cash.network.request.post;

import android.content.Context;

import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.domain.Withdraw;
import com.belmetor.money.make.cash.network.INetworkRequestBuilder;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.network.Request;
import com.belmetor.money.make.cash.network.ResponseHandlerBase;
import com.belmetor.money.make.cash.util.SystemUtils;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class RequestUserWithdraws implements INetworkRequestBuilder {

    public RequestUserWithdraws() {
    }

    @Override
    public Request createRequest(Context context, NetworkManager.RequestId requestId, Object data) {
        return new Request.Builder()
                .create(createURL(context, data), NetworkManager.RequestId.PostGetWithdraws, data)
                .setParams(getParams((Data) data)).setHeaders(NetworkManager.getHeaders(context))
                .setRequestType(Request.RequestMethod.String_POST).build();
    }

    @Override
    public String createURL(Context context, Object data) {
        return context.getString(R.string.api_base_url) + context.getString(R.string.api_user_withdraws);
    }

    public HashMap<String, String> getParams(Data data) {
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", data.getAccessToken());
        params.put("refresh_token", data.getRefreshToken());
        return params;
    }


    public class ResponseHandler extends ResponseHandlerBase {

        public ResponseHandler(Context context, Request request, IDataResponseEventListener eventListener) {
            super(context, request, eventListener);
        }

        @Override
        public void onRequestSuccess(String response) {
            // With no listener the reply is not parsed.
            if (getEventListener() != null) {

                try {
                    // A reply that is not a JSON object, or whose "data" is not an array, throws
                    // and is caught below. A reply with no "data" key gives null.
                    JsonArray jsonArrayDataResponse = new Gson().fromJson(response, JsonElement.class).getAsJsonObject().getAsJsonArray("data");
                    // The anonymous TypeToken subclass keeps the generic element type, so Gson
                    // builds Withdraw objects instead of maps.
                    Type listType = new TypeToken<Collection<Withdraw>>() {
                    }.getType();
                    // Gson returns null for a null JsonElement, so a reply without "data" reaches
                    // the listener as a null list rather than as an error.
                    final List<Withdraw> withdraws = new Gson().fromJson(jsonArrayDataResponse, listType);
                    SystemUtils.getInstance().runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            getEventListener().onResponse(getRequest().getRequestId(), withdraws);
                        }
                    });

                } catch (RuntimeException jsonException) {
                    FirebaseCrash.report(jsonException);
                    onRequestFailed(getRequest().getRequestId(), jsonException);
                }
            }
        }
    }

    /**
     * Holds the token pair read by getParams. It is an inner class, so it is created through a
     * RequestUserWithdraws instance.
     */
    public class Data {
        private String _accessToken;
        private String _refreshToken;


        public Data(String accessToken, String refreshToken) {
            _accessToken = accessToken;
            _refreshToken = refreshToken;
        }

        public String getRefreshToken() {
            return _refreshToken;
        }

        public String getAccessToken() {
            return _accessToken;
        }
    }

}

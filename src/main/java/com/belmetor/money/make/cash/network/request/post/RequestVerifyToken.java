/*
 * Builds a POST that sends an email and token pair to the verify-token endpoint, then turns the
 * JSON reply into a list of messages for a listener. createRequest packs a Data into a Request
 * with form parameters, the shared headers and the String_POST method. ResponseHandler later reads
 * that same Data back from the request, so it can echo the email and token next to the reply's
 * "data" field. The listener is called on the UI thread, and parse errors go to the failure path
 * instead.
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

public class RequestVerifyToken implements INetworkRequestBuilder {

    public RequestVerifyToken() {
    }

    @Override
    public Request createRequest(Context context, NetworkManager.RequestId reqId, Object oData) {
        Data data = (Data) oData;
        String url = createURL(context, oData);
        return new Request.Builder().
            create(url, NetworkManager.RequestId.PostVerifyToken, data).
            setParams(getParams(data)).
            setHeaders(NetworkManager.getHeaders(context)).
            setRequestType(Request.RequestMethod.String_POST).
            build();
    }

    @Override
    public String createURL(Context context, Object data) {
        return context.getString(R.string.api_base_url) + context.getString(R.string.api_verify_token);
    }

    /**
     * Sends exactly two form fields, email and token; a null getter value goes into the map as
     * null.
     */
    public HashMap<String, String> getParams(Data data) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("email", data.getEmail());
        params.put("token", data.getToken());
        return params;
    }

    public class ResponseHandler
        extends ResponseHandlerBase {

        public ResponseHandler(Context context, Request request, IDataResponseEventListener eventListener) {
            super(context, request, eventListener);
        }

        @Override
        public void onRequestSuccess(String response) {
            Data data = (Data) getRequest().getData();

            final IDataResponseEventListener eventListener = getEventListener();
            try {
                // The reply is parsed only when a listener is attached; with none, it is dropped
                // unchecked.
                if (eventListener != null) {
                    JsonObject jsonObject = new Gson().fromJson(response, JsonElement.class).getAsJsonObject();
                    final List<String> messages = new ArrayList<>();
                    messages.add("email:" + data.getEmail());
                    messages.add("token:" + data.getToken());
                    messages.add(((jsonObject.has("data")) ? jsonObject.get("data").getAsString() : ""));
                    // The list is final so the posted Runnable can read it after this method has
                    // returned.
                    SystemUtils.getInstance().runOnUIThread(new Runnable() {
                        public void run() {
                            ResponseHandler.this.getEventListener().onResponse(getRequest().getRequestId(), messages);
                        }
                    });
                }
            } catch (RuntimeException jse) {
                // Malformed JSON lands here, and so does a reply that parses but is not an object.
                FirebaseCrash.report(jse);
                onRequestFailed(getRequest().getRequestId(), jse);
            }
        }
    }

    /**
     * Data is a non-static inner class, so creating one needs an enclosing RequestVerifyToken
     * instance.
     */
    public class Data {
        private String _email;
        private String _token;

        public Data(String email, String token) {
            this._email = email;
            this._token = token;
        }

        public String getEmail() {
            return _email;
        }

        public String getToken() {
            return _token;
        }
    }
}

/*
 * Sends an email address as a form POST to the forgot-password endpoint and passes the server's
 * "data" text back to the listener as a one-element list. createRequest requires a
 * RequestForgotPassword.Data as its data argument. The handler parses the reply on the calling
 * thread and delivers the result on the UI thread. Parse failures are reported to Firebase Crash
 * and then forwarded to onRequestFailed.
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

public class RequestForgotPassword implements INetworkRequestBuilder {
    @Override
    public Request createRequest(Context context, NetworkManager.RequestId reqId, Object data) {
        // The request id is fixed to PostForgotPassword whatever reqId the caller passes.
        return new Request.Builder()
                .create(createURL(context, data), NetworkManager.RequestId.PostForgotPassword, data)
                .setParams(getParams((RequestForgotPassword.Data) data))
                .setHeaders(NetworkManager.getHeaders(context))
                .setRequestType(Request.RequestMethod.String_POST).build();
    }

    @Override
    public String createURL(Context context, Object data) {
        return context.getString(R.string.api_base_url) + context.getString(R.string.api_forgot_password);
    }

    public HashMap<String, String> getParams(RequestForgotPassword.Data data) {
        HashMap<String, String> params = new HashMap<>();

        params.put("email", data.getEmail());

        return params;
    }

    public class Data {
        private String _email;

        public Data(String email) {
            _email = email;
        }

        public String getEmail() {
            return _email;
        }

    }

    public class ResponseHandler extends ResponseHandlerBase {
        public ResponseHandler(Context context, Request request, IDataResponseEventListener eventListener) {
            super(context, request, eventListener);
        }

        @Override
        public void onRequestSuccess(String response) {
            // The listener is read once for the null check. The Runnable calls getEventListener()
            // again when it actually runs.
            IDataResponseEventListener eventListener = getEventListener();

            try {
                if(eventListener != null) {
                    // A reply that is not a JSON object throws here, and the catch below turns it
                    // into a failure.
                    JsonObject json = (new Gson().fromJson(response, JsonElement.class)).getAsJsonObject();
                    final List<String> message = new ArrayList<>();
                    // A missing "data" key yields [""], and {"data":"Mail sent"} yields ["Mail
                    // sent"]. A "data" value that is an object throws in getAsString and is
                    // handled by the catch.
                    message.add((json.has("data")) ? json.get("data").getAsString() : "");

                    SystemUtils.getInstance().runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            getEventListener().onResponse(getRequest().getRequestId(), message);
                        }
                    });
                }
            } catch (RuntimeException ex) {
                FirebaseCrash.report(ex);
                onRequestFailed(getRequest().getRequestId(), ex);
            }
        }
    }
}

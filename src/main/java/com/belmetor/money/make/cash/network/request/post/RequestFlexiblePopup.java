/*
 * Sends the user's access and refresh tokens as a form POST to the popup endpoint and turns the
 * reply into an ordered list of popup fields for the listener. createRequest casts its untyped
 * data argument to the nested Data holder, so callers must pass a RequestFlexiblePopup.Data. The
 * URL is two string resources joined together. The nested ResponseHandler reads the reply's "data"
 * object, collects the fields that are present in a fixed order, and hands the list to the
 * listener on the UI thread. Parse errors are reported to Firebase Crash and then routed to
 * onRequestFailed.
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

public class RequestFlexiblePopup implements INetworkRequestBuilder {
    @Override
    public Request createRequest(Context context, NetworkManager.RequestId reqId, Object data) {
        // The reqId argument is ignored: the request is always tagged PostFlexiblePopup, and the
        // handler later reads that id back through getRequest().getRequestId().
        return new Request.Builder()
                .create(createURL(context, data), NetworkManager.RequestId.PostFlexiblePopup, data)
                .setParams(getParams((RequestFlexiblePopup.Data) data))
                .setHeaders(NetworkManager.getHeaders(context))
                .setRequestType(Request.RequestMethod.String_POST).build();
    }

    @Override
    public String createURL(Context context, Object data) {
        return context.getString(R.string.api_base_url) + context.getString(R.string.api_flexible_popup);
    }

    /**
     * Only these two keys are sent, and a null token goes into the map as a null value.
     */
    public HashMap<String, String> getParams(RequestFlexiblePopup.Data data) {
        HashMap<String, String> params = new HashMap<>();

        params.put("access_token", data.getAccessToken());
        params.put("refresh_token", data.getRefreshToken());

        return params;
    }

    /**
     * Data is a non-static inner class, so it can only be created through an instance of the
     * enclosing builder, for example builder.new Data(access, refresh).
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

    public class ResponseHandler extends ResponseHandlerBase {
        public ResponseHandler(Context context, Request request, IDataResponseEventListener eventListener) {
            super(context, request, eventListener);
        }

        @Override
        public void onRequestSuccess(String response) {

            // With no listener the reply is not parsed at all, so a malformed body in that case is
            // neither reported nor failed.
            if(getEventListener() != null) {
                try {
                    final List<Object> messages = new ArrayList<>();

                    // A body that is not a JSON object makes this line throw a RuntimeException,
                    // which the catch below turns into a failure.
                    JsonObject json = (new Gson().fromJson(response, JsonElement.class)).getAsJsonObject();
                    if (!json.has("data")) {
                        onRequestFailed(getRequest().getRequestId(), new Exception("Error Occured!"));
                        return;
                    }
                    // A "data" value that is present but is not an object throws here and is
                    // handled by the same catch.
                    JsonObject jsonRawData = json.getAsJsonObject("data");

                    // Positions in the list depend on which keys exist. For example,
                    // {"action_id":3,"title":"Hi","cancelable":true} gives [3, "Hi", true], so a
                    // position means a fixed field only when the server sends every key.
                    if (jsonRawData.has("action_id"))
                    {
                        // A negative action id ends handling here, without calling either the
                        // listener or onRequestFailed.
                        if (jsonRawData.get("action_id").getAsInt() < 0) {
                            return;
                        }
                        messages.add(jsonRawData.get("action_id").getAsInt());
                    }

                    if (jsonRawData.has("title"))
                        messages.add(jsonRawData.get("title").getAsString());

                    if (jsonRawData.has("message"))
                        messages.add(jsonRawData.get("message").getAsString());

                    if (jsonRawData.has("btn_pos_text"))
                        messages.add(jsonRawData.get("btn_pos_text").getAsString());

                    if (jsonRawData.has("btn_neg_text"))
                        messages.add(jsonRawData.get("btn_neg_text").getAsString());

                    if (jsonRawData.has("cancelable"))
                        messages.add(jsonRawData.get("cancelable").getAsBoolean());



                    // The list is complete before it is posted, and it is final so that the
                    // Runnable can capture it.
                    SystemUtils.getInstance().runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            getEventListener().onResponse(getRequest().getRequestId(), messages);
                        }
                    });

                } catch (RuntimeException ex) {
                    // The exception is reported first and then passed to onRequestFailed with this
                    // request's id, so the base class decides what the listener sees.
                    FirebaseCrash.report(ex);
                    onRequestFailed(getRequest().getRequestId(), ex);
                }
            }
        }
    }
}

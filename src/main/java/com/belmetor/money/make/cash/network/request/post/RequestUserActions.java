/*
 * Builds the POST request that fetches the user's actions and turns the reply into a list of
 * Action objects. The request sends the access and refresh tokens from a Data holder and is always
 * tagged PostGetActions. For each entry of the reply's "data" array, the handler adds "name" and
 * "image_url" fields, computed by Action from the entry's type and campaign details, before Gson
 * maps the entry to an Action. The finished list goes to the listener on the UI thread, and any
 * parse failure goes to onRequestFailed instead.
 */
package com.belmetor.money.make.cash.network.request.post;

import android.content.Context;

import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.domain.Action;
import com.belmetor.money.make.cash.network.INetworkRequestBuilder;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.network.Request;
import com.belmetor.money.make.cash.network.ResponseHandlerBase;
import com.belmetor.money.make.cash.util.SystemUtils;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RequestUserActions implements INetworkRequestBuilder {

    public RequestUserActions() {
    }

    @Override
    public Request createRequest(Context context, NetworkManager.RequestId requestId, Object data) {
        return new Request.Builder()
                .create(createURL(context, data), NetworkManager.RequestId.PostGetActions, data)
                .setParams(getParams((Data) data)).setHeaders(NetworkManager.getHeaders(context))
                .setRequestType(Request.RequestMethod.String_POST).build();
    }

    @Override
    public String createURL(Context context, Object data) {
        return context.getString(R.string.api_base_url) + context.getString(R.string.api_user_actions);
    }

    public HashMap<String, String> getParams(Data data) {
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", data.getAccessToken());
        params.put("refresh_token", data.getRefreshToken());
        return params;
    }


    public class ResponseHandler extends ResponseHandlerBase {
        /**
         * Filled on each success and handed to the listener by the posted Runnable.
         */
        private List<Action> actions;

        public ResponseHandler(Context context, Request request, IDataResponseEventListener eventListener) {
            super(context, request, eventListener);
        }

        @Override
        public void onRequestSuccess(String response) {
            // With no listener the reply is not parsed.
            if (getEventListener() != null) {
                try {
                    actions = new ArrayList<>();
                    // A reply without a "data" array gives null here, and the loop then throws,
                    // which the catch below handles.
                    JsonArray jsonArrayDataResponse = new Gson().fromJson(response, JsonElement.class).getAsJsonObject().getAsJsonArray("data");
                    for (JsonElement jsonElement : jsonArrayDataResponse) {
                        JsonObject actionJson = jsonElement.getAsJsonObject();
                        // name and image url are derived from the action type and campaign details
                        actionJson.addProperty("name", Action.extractName(actionJson.get("type").getAsString(), !actionJson.get("campaign_details").isJsonNull() ? actionJson.get("campaign_details").getAsString() : ""));
                        // A JSON null in campaign_details is passed to Action as an empty string.
                        // A missing campaign_details or type key throws and fails the whole list.
                        actionJson.addProperty("image_url", Action.extractImageUrl(actionJson.get("type").getAsString(), !actionJson.get("campaign_details").isJsonNull() ? actionJson.get("campaign_details").getAsString() : ""));
                        // actionJson is the same object as jsonElement, so the two added
                        // properties are already in it when Gson maps the entry.
                        actions.add(new Gson().fromJson(jsonElement, Action.class));
                    }
                    SystemUtils.getInstance().runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            getEventListener().onResponse(getRequest().getRequestId(), actions);
                        }
                    });
                } catch (RuntimeException jsonException) {
                    FirebaseCrash.report(jsonException);
                    onRequestFailed(getRequest().getRequestId(), jsonException);
                }
            }
        }
    }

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

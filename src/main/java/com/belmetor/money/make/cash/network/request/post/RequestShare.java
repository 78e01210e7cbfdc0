/*
 * Fetches the list of share targets and keeps only those the device can use. Each entry in the
 * reply's "data" array is dropped if it names a package that is not installed, or if it requires
 * Play services when they are unavailable. The remaining entries are mapped to Share objects with
 * Gson and delivered as a list on the UI thread. Parse errors are reported to Firebase Crash and
 * forwarded to onRequestFailed.
 */
package com.belmetor.money.make.cash.network.request.post;

import android.content.Context;

import com.belmetor.money.make.cash.ApplicationState;
import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.domain.Share;
import com.belmetor.money.make.cash.network.INetworkRequestBuilder;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.network.Request;
import com.belmetor.money.make.cash.network.ResponseHandlerBase;
import com.belmetor.money.make.cash.util.DeviceUtils;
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

public class RequestShare implements INetworkRequestBuilder {
    @Override
    public Request createRequest(Context context, NetworkManager.RequestId reqId, Object data) {
        // The data argument must be a RequestShare.Data, and the request id is always PostShare.
        return new Request.Builder()
                .create(createURL(context, data), NetworkManager.RequestId.PostShare, data)
                .setParams(getParams((Data) data))
                .setHeaders(NetworkManager.getHeaders(context))
                .setRequestType(Request.RequestMethod.String_POST).build();
    }

    @Override
    public String createURL(Context context, Object data) {
        return context.getString(R.string.api_base_url) + context.getString(R.string.api_share);
    }

    public HashMap<String, String> getParams(RequestShare.Data data) {
        HashMap<String, String> params = new HashMap<>();

        params.put("access_token", data.getAccessToken());
        params.put("refresh_token", data.getRefreshToken());

        return params;
    }

    public class Data {
        private String _accessToken;
        private String _refreshToken;

        public Data(String accessToken, String refreshToken) {
            _accessToken = accessToken;
            _refreshToken = refreshToken;
        }

        public String getAccessToken() {
            return _accessToken;
        }

        public String getRefreshToken() {
            return _refreshToken;
        }
    }

    public class ResponseHandler extends ResponseHandlerBase {
        public ResponseHandler(Context context, Request request, IDataResponseEventListener eventListener) {
            super(context, request, eventListener);
        }

        @Override
        public void onRequestSuccess(String response) {
            // Without a listener the reply is not parsed and no installed-package checks run.
            if(getEventListener() != null) {
                try {
                    final List<Share> shares = new ArrayList<>();

                    // If "data" is missing, getAsJsonArray returns null and the loop below throws
                    // a NullPointerException, which the catch handles. A non-array value throws
                    // here instead.
                    JsonArray shareDataResponse = (new Gson().fromJson(response, JsonElement.class)).getAsJsonObject().getAsJsonArray("data");
                    // Play services availability is checked once before the loop, so every entry
                    // is judged against the same answer.
                    boolean isGPlayServicesAvailable = DeviceUtils.isGooglePlayServicesAvailable();
                    for (JsonElement share : shareDataResponse)
                    {
                        JsonObject shareJson = share.getAsJsonObject();
                        // An entry without package_name skips the install check and stays
                        // eligible.
                        if (shareJson.has("package_name")) {
                            if (!DeviceUtils.isAppInstalledOnDevice(ApplicationState.getAppContext(), shareJson.get("package_name").getAsString()))
                            {
                                continue; // package is not installed
                            }
                        }

                        // An absent or false play_services_required keeps the entry. An entry with
                        // true is kept only when Play services are available.
                        if (shareJson.has("play_services_required") && shareJson.get("play_services_required").getAsBoolean()) {
                            if (!isGPlayServicesAvailable) {
                                continue; // play services is not available
                            }
                        }

                        // Gson maps the whole entry, including the filter keys. Gson ignores any
                        // JSON fields that Share does not declare.
                        shares.add(new Gson().fromJson(share.getAsJsonObject(), Share.class));
                    }

                    SystemUtils.getInstance().runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // If every entry was filtered out, an empty list is still delivered as
                            // a normal response rather than as an error.
                            getEventListener().onResponse(getRequest().getRequestId(), shares);
                        }
                    });

                } catch (RuntimeException ex) {
                    FirebaseCrash.report(ex);
                    onRequestFailed(getRequest().getRequestId(), ex);
                }
            }
        }
    }
}

/*
 * Builds a GET request for a blacklist JSON file in the app's storage location. On success it
 * caches the file's package-name list in Settings under "fraud_apps" and then runs the device's
 * running-app check on the UI thread. The request carries NetworkManager's headers, and its params
 * map is always empty. When the request fails or the response can't be parsed, the check still
 * runs if a list from an earlier download is cached.
 */
package com.belmetor.money.make.cash.network.request.get;

import android.content.Context;

import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.network.INetworkRequestBuilder;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.network.Request;
import com.belmetor.money.make.cash.network.ResponseHandlerBase;
import com.belmetor.money.make.cash.util.DeviceUtils;
import com.belmetor.money.make.cash.util.LogUtil;
import com.belmetor.money.make.cash.util.Settings;
import com.belmetor.money.make.cash.util.SystemUtils;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Request builder and response handler for the blacklist of fraud apps
 */
public class RequestBlacklistFraudApps implements INetworkRequestBuilder {

    @Override
    public Request createRequest(Context context, NetworkManager.RequestId reqId, final Object data) {
        // reqId is ignored and the id is always GetBlacklistedFraudApps; data is cast to Data for
        // getParams, so it must be a Data or null.
        Request request = new Request.Builder().create(createURL(context, data), NetworkManager.RequestId.GetBlacklistedFraudApps, data).
                setParams(getParams((Data) data)).
                setHeaders(NetworkManager.getHeaders(context)).
                setRequestType(Request.RequestMethod.String_GET).
                build();

        return request;
    }

    @Override
    public String createURL(Context context, Object data) {

        // A fixed path under the storage location; data is not used.
        return context.getString(R.string.api_base_url) + context.getString(R.string.storage_url) + "/json/fraud/blacklist.json";
    }

    /**
     * Always returns an empty map; the string GET built by VolleyExecutor does not send params in
     * any case.
     */
    public HashMap<String, String> getParams(Data data) {

        HashMap<String, String> params = new HashMap<String, String>();

        return params;
    }

    public class ResponseHandler extends ResponseHandlerBase {

        public ResponseHandler(Context weakContext, Request request, IDataResponseEventListener dataResponseEventListener) {
            super(weakContext, request, dataResponseEventListener);
        }

        @Override
        public void onRequestSuccess(final String response) {

            // With no listener the response is ignored completely, so nothing is cached.
            if (getEventListener() != null) {

                try {
                    // Expects an object holding "phrases" and "package_names" arrays; if
                    // "package_names" is missing, Gson returns null for it and the HashSet
                    // constructor throws a NullPointerException, which the catch below handles.
                    JsonObject jsonResponse = new Gson().fromJson(response, JsonElement.class).getAsJsonObject();

                    JsonArray blacklistedPhrasesResponse = jsonResponse.getAsJsonArray("phrases");
                    JsonArray blacklistedPackageNamesResponse = jsonResponse.getAsJsonArray("package_names");

                    Type collectionType = new TypeToken<Collection<String>>() {
                    }.getType();

                    List<String> blacklistedPhrases = new Gson().fromJson(blacklistedPhrasesResponse, collectionType);
                    List<String> blacklistedPackageNames = new Gson().fromJson(blacklistedPackageNamesResponse, collectionType);

                    // Stored as a set, so duplicate package names collapse into one; this is
                    // written before the check on the UI thread runs.
                    Settings.getInstance().setObjectPreference("fraud_apps", new HashSet<String>(blacklistedPackageNames));

                    SystemUtils.getInstance().runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // The check runs on the UI thread and its result is not used here; the
                            // listener then receives null data.
                            DeviceUtils.isFraudAppRunning(getWeakContext());

                            getEventListener().onResponse(getRequest().getRequestId(), null);
                        }
                    });
                } catch (RuntimeException je) {
                    FirebaseCrash.report(je);
                    onRequestFailed(getRequest().getRequestId(), je);
                }
            }
        }

        @Override
        public void onRequestFailed(NetworkManager.RequestId requestId, Exception error) {

            // Check running apps against the cached blacklist, if there is one
            if (Settings.getInstance().contains("fraud_apps"))
                DeviceUtils.isFraudAppRunning(getWeakContext());

            // This override does not call super.onRequestFailed, so the event listener is not told
            // that the request failed.
            LogUtil.e(error.getMessage());
        }
    }

    public class Data {
    }
}

/*
 * Builds a reverse-geocoding GET from a latitude and longitude. When the response status is "OK",
 * it reads the country component of the first result, and sets the User's country code from it
 * only while the stored code is still "WORLDWIDE". The listener always receives null data, on the
 * UI thread. Any other status, a parse error or a missing field goes to onRequestFailed, which
 * runs the base failure handling and logs the message.
 */
package com.belmetor.money.make.cash.network.request.get;

import android.content.Context;

import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.network.INetworkRequestBuilder;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.network.Request;
import com.belmetor.money.make.cash.network.ResponseHandlerBase;
import com.belmetor.money.make.cash.util.LogUtil;
import com.belmetor.money.make.cash.util.SystemUtils;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Request builder and response handler for the user's country from Google Maps geocoding
 */
public class RequestGetCountryFromGoogleMaps implements INetworkRequestBuilder {

    @Override
    public Request createRequest(Context context, NetworkManager.RequestId reqId, Object data) {


        // reqId is ignored and the fixed GetCountryFromGoogleMaps id is used; no headers or params
        // are set.
        Request request = new Request.Builder().create(createURL(context, data), NetworkManager.RequestId.GetCountryFromGoogleMaps, data).
                setRequestType(Request.RequestMethod.String_GET).
                        build();

        return request;
    }

    private HashMap<String, String> getParams(Object data) {

        HashMap<String, String> params = new HashMap<String, String>();

        return params;
    }

    @Override
    public String createURL(Context context, Object data) {

        // data must be a Data: for example, Data("52.5", "13.4") adds
        // "?latlng=52.5,13.4&sensor=false&language=en" to the geocode URL, and language=en fixes
        // the language of the returned names.
        return context.getString(R.string.google_maps_geocode_url) + "?latlng=" + ((Data) data).getLatitude() + "," + ((Data) data).getLongitude() + "&sensor=false&language=en";
    }

    /**
     * The coordinates are kept as strings and placed into the URL exactly as given.
     */
    public class Data {

        private String _latitude;

        private String _longitude;

        public Data(String latitude, String longitude) {

            _latitude = latitude;
            _longitude = longitude;
        }

        public String getLatitude() {
            return _latitude;
        }

        public String getLongitude() {
            return _longitude;
        }
    }


    public class ResponseHandler extends ResponseHandlerBase {

        public ResponseHandler(Context weakContext, Request request, IDataResponseEventListener dataResponseEventListener) {
            super(weakContext, request, dataResponseEventListener);
        }

        /**
         * Only the first result is read. A status other than "OK" goes to onRequestFailed.
         */
        @Override
        public void onRequestSuccess(final String response) {

            if (getEventListener() != null) {

                try {


                    JsonObject geocodeResponse = new Gson().fromJson(response, JsonElement.class).getAsJsonObject();
                    // A response without "status" throws a NullPointerException here, which the
                    // general catch below handles.
                    String status = geocodeResponse.get("status").getAsString();

                    if (status.equals("OK")) {


                        // Only the first result is read; an empty "results" array makes get(0)
                        // throw, and the catch below handles that too.
                        JsonArray addressComponents = geocodeResponse.getAsJsonArray("results").
                                get(0).getAsJsonObject().
                                getAsJsonArray("address_components");

                        for (int i = 0; i < addressComponents.size(); i++) {

                            JsonObject address = addressComponents.get(i).getAsJsonObject();

                            // The test runs on the serialized text of the types array, such as
                            // ["country","political"], so any type string that contains "country"
                            // matches.
                            if (address.has("types") && address.get("types").isJsonArray() && StringUtils.contains(address.get("types").toString(), "country")) {

                                // Only the "WORLDWIDE" value is replaced, so a country code that
                                // is already set, for example by the freegeoip request, is kept.
                                if (User.getInstance().getCountryCode().equals("WORLDWIDE"))
                                    User.getInstance().setCountryCode(address.get("short_name").getAsString());

                                // Stops at the first country component whether or not the code was
                                // changed.
                                break;
                            }
                        }

                        SystemUtils.getInstance().runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                getEventListener().onResponse(getRequest().getRequestId(), null);
                            }
                        });

                    } else {
                        // The status text becomes the exception message, which onRequestFailed
                        // logs.
                        onRequestFailed(getRequest().getRequestId(), new Exception(status));
                    }
                } catch (JsonSyntaxException je) {
                    FirebaseCrash.report(je);
                    onRequestFailed(getRequest().getRequestId(), je);
                } catch (Exception e) {
                    FirebaseCrash.report(e);
                    onRequestFailed(getRequest().getRequestId(), e);
                }
            }
        }

        @Override
        public void onRequestFailed(NetworkManager.RequestId requestId, Exception error) {

            // The base failure handling runs first, then the message is logged.
            super.onRequestFailed(requestId, error);

            LogUtil.e(error.getMessage());

        }
    }
}

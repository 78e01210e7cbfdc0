/*
 * Builds a GET with no headers or params to the freegeoip service, which reports the country for
 * the caller's address. On success the handler reads "country_code", stores it on the User
 * singleton and passes it to the listener as a list on the UI thread. Parse failures are reported
 * to Firebase and sent to onRequestFailed, which runs the base failure handling and then logs the
 * message.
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
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Request builder and response handler for the user's country from freegeoip
 */
public class RequestGetCountryFromFreeGeoIp implements INetworkRequestBuilder {

    @Override
    public Request createRequest(Context context, NetworkManager.RequestId reqId, Object data) {


        // Unlike the blacklist request, no headers are set; reqId is ignored in favor of the fixed
        // GetCountryFromFreeGeoIp id.
        Request request = new Request.Builder().create(createURL(context, data), NetworkManager.RequestId.GetCountryFromFreeGeoIp, data).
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

        // URL with no parameters. The service answers for the address the request comes from.
        return context.getString(R.string.free_geo_ip_url);
    }

    public class Data {
    }


    public class ResponseHandler extends ResponseHandlerBase {

        public ResponseHandler(Context weakContext, Request request, IDataResponseEventListener dataResponseEventListener) {
            super(weakContext, request, dataResponseEventListener);
        }

        @Override
        public void onRequestSuccess(final String response) {

            if (getEventListener() != null) {

                try {
                    // Final so the UI-thread runnable can capture it; it ends up holding either no
                    // code or one.
                    final List<String> results = new ArrayList<String>();

                    JsonObject geoIpResponse = new Gson().fromJson(response, JsonElement.class).getAsJsonObject();

                    // If the field is missing, the stored country code is left as it is and the
                    // listener gets an empty list.
                    if (geoIpResponse.has("country_code")) {

                        String countryCode = geoIpResponse.get("country_code").getAsString();

                        // Written on the executor thread, before the listener is called on the UI
                        // thread.
                        User.getInstance().setCountryCode(countryCode);

                        results.add(countryCode);
                    }

                    SystemUtils.getInstance().runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            getEventListener().onResponse(getRequest().getRequestId(), results);
                        }
                    });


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

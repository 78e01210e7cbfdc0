/*
 * Builds a GET for an offers JSON file named after the platform and the country. The handler keeps
 * only the offers whose minimum and maximum OS version range includes the device's version. It
 * maps each kept entry to an Offer with Gson and hands the list to the listener on the UI thread.
 * Any runtime failure while parsing is reported to Firebase and passed to onRequestFailed, which
 * this class leaves to ResponseHandlerBase.
 */
package com.belmetor.money.make.cash.network.request.get;

import android.content.Context;

import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.domain.Offer;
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
import java.util.List;

/**
 * Request builder and response handler for offers
 */
public class RequestGetOffers implements INetworkRequestBuilder {

    @Override
    public Request createRequest(Context context, NetworkManager.RequestId reqId, Object data) {

        Request request = new Request.Builder().create(createURL(context, data), NetworkManager.RequestId.GetOffers, data).
                setRequestType(Request.RequestMethod.String_GET).
                build();

        return request;
    }

    @Override
    public String createURL(Context context, Object data) {
        // data must be a Data; platform "android" with country "US" gives the offers path followed
        // by "android_US.json".
        return context.getString(R.string.backend_base_url) + context.getString(R.string.storage_url) + context.getString(R.string.api_offers) +
                ((Data) data).getPlatform() + "_" + ((Data) data).getCountry() + ".json";
    }

    public enum OffersRequestType {
        GetOffers,
        DownloadOffer,
    }

    public class Data {
        private String _platform;
        private String _country;

        public Data(String platform, String country) {
            _platform = platform;
            _country = country;
        }

        public String getPlatform() {
            return _platform;
        }

        public String getCountry() {
            return _country;
        }
    }

    public class ResponseHandler extends ResponseHandlerBase {

        public ResponseHandler(Context weakContext, Request request, IDataResponseEventListener dataResponseEventListener) {
            super(weakContext, request, dataResponseEventListener);
        }

        @Override
        public void onRequestSuccess(final String response) {

            if (getEventListener() != null) {

                try {
                    // Final so the UI-thread runnable can capture it; it stays empty when no offer
                    // matches.
                    final List<Offer> offers = new ArrayList<Offer>();

                    JsonArray offerDataResponse = new Gson().fromJson(response, JsonElement.class).getAsJsonArray();

                    // The device version is converted once and used for every offer in the loop.
                    double osVersion = DeviceUtils.convertStrOsVersionToDouble(DeviceUtils.getOsVersion());

                    for (JsonElement offer : offerDataResponse) {

                        // If the device version doesn't convert to a positive number, every offer
                        // is skipped and the listener gets an empty list.
                        if (osVersion > 0) {

                            JsonObject offerJson = offer.getAsJsonObject();

                            // Each offer must have both version fields as strings; a missing field
                            // throws a NullPointerException, which fails the whole response
                            // through the catch below.
                            double minOsVer = DeviceUtils.convertStrOsVersionToDouble(offerJson.get("min_os_version").getAsString());
                            double maxOsVer = DeviceUtils.convertStrOsVersionToDouble(offerJson.get("max_os_version").getAsString());

                            // -1 means no upper OS version limit
                            if (maxOsVer == -1)
                                maxOsVer = 999999;

                            // Both bounds are inclusive: on a device at 7.0, an offer with min 5.0
                            // and max -1 (raised to 999999) is kept, and one with min 8.0 is
                            // dropped.
                            if (osVersion >= minOsVer && osVersion <= maxOsVer)
                                offers.add(new Gson().fromJson(offer.getAsJsonObject(), Offer.class));
                        }
                    }

                    SystemUtils.getInstance().runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            getEventListener().onResponse(getRequest().getRequestId(), offers);
                        }
                    });

                } catch (RuntimeException e) {
                    // Covers Gson syntax errors, a body that is not a JSON array and missing
                    // version fields; in every case no offers are delivered and the request counts
                    // as failed.
                    FirebaseCrash.report(e);
                    onRequestFailed(getRequest().getRequestId(), e);
                }
            }
        }
    }
}

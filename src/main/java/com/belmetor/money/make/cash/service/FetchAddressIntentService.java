/*
 * Each intent runs on the IntentService worker thread, so the blocking Geocoder lookup stays off
 * the main thread. onHandleIntent reads the receiver and the location and looks up at most one
 * address. Every path through it ends in exactly one deliverResult call.
 */
package com.belmetor.money.make.cash.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.util.LogUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Turns the location that LocationBaseActivity.startIntentService sends into a country code and
 * answers its ResultReceiver: code 0 with the country code, or code 1 with an error text, both
 * under RESULT_DATA_KEY.
 */
public class FetchAddressIntentService extends IntentService {

    private static final int SUCCESS_RESULT = 0;
    private static final int FAILURE_RESULT = 1;
    /**
     * The extra keys are private, so the sender has to put the same literal strings; with a
     * different key, the extra reads as null.
     */
    private static final String RECEIVER = "com.belmetor.money.make.cash.RECEIVER";
    private static final String LOCATION_DATA_EXTRA = "com.belmetor.money.make.cash.LOCATION_DATA_EXTRA";
    private static final String RESULT_DATA_KEY = "com.belmetor.money.make.cash.RESULT_DATA_KEY";

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(RECEIVER);
        Location location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);

        // A missing location is answered as a failure before any lookup is made.
        if (location == null) {
            deliverResult(receiver, FAILURE_RESULT, getString(R.string.no_location_data_provided));
            return;
        }

        List<Address> addresses;
        try {
            // At most one result is asked for, so only the first match is checked.
            addresses = new Geocoder(this, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            LogUtil.e(e.getMessage());
            deliverResult(receiver, FAILURE_RESULT, getString(R.string.service_not_available));
            return;
        } catch (IllegalArgumentException e) {
            LogUtil.e(e.getMessage());
            deliverResult(receiver, FAILURE_RESULT, getString(R.string.invalid_lat_long_used));
            return;
        }

        // An address with no country code counts as not found, so a success always carries a
        // non-null code.
        if (addresses == null || addresses.isEmpty() || addresses.get(0).getCountryCode() == null) {
            deliverResult(receiver, FAILURE_RESULT, getString(R.string.no_address_found));
        } else {
            deliverResult(receiver, SUCCESS_RESULT, addresses.get(0).getCountryCode());
        }
    }

    private void deliverResult(ResultReceiver receiver, int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString(RESULT_DATA_KEY, message);
        // ResultReceiver.send posts to the receiver's handler when it has one, so the answer
        // arrives on the caller's thread.
        receiver.send(resultCode, bundle);
    }
}

package com.belmetor.money.make.cash.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.service.FetchAddressIntentService;
import com.belmetor.money.make.cash.util.AppUtils;
import com.belmetor.money.make.cash.util.LogUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.firebase.crash.FirebaseCrash;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Base activity that works out the user's country. It connects Play services in onStart and checks
 * location settings. It takes the last known or a live fix, geocodes it through
 * FetchAddressIntentService, and stores the resulting country code on User. handleUserLocation
 * casts to MainActivity, so subclasses must be MainActivity.
 */
public class LocationBaseActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        ResultCallback<LocationSettingsResult>,
        IDataResponseEventListener {

    protected static final String TAG = "MainActivity";
    protected GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    /**
     * Updates are requested every 5 s but never delivered faster than every 2.5 s.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 2500;
    /**
     * Stays "WORLDWIDE" until the address service returns a result.
     */
    protected String mCountryCodeOutput = "WORLDWIDE";
    /**
     * Set to false when the user declines the settings dialog. It is saved in the bundle, so
     * onStart stops connecting even after recreation.
     */
    protected Boolean mIsLocationUpdatesPermitted = true;
    /**
     * Set true once a location update request's result arrives; onResume uses it to restart
     * updates after onPause stopped them.
     */
    protected Boolean mRequestingLocationUpdates;
    protected String mLastUpdateTime;
    protected Location mCurrentLocation;

    protected static final int REQUEST_CHECK_SETTINGS = 1;
    protected static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting-location-updates";
    protected static final String KEY_LOCATION = "location";
    protected static final String KEY_LAST_UPDATED_TIME_STRING = "last-updated-time-string";
    protected static final String KEY_IS_FETCHING_LOCATION_PERMITTED = "permitted-fetching-location";

    /**
     * Request code passed when Play services offers an error resolution.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    protected LocationSettingsRequest mLocationSettingsRequest;
    private AddressResultReceiver mResultReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Defaults are set first so values restored from the bundle override them.
        mRequestingLocationUpdates = false;
        mLastUpdateTime = "";
        updateValuesFromBundle(savedInstanceState);
        buildGoogleApiClient();
        // Must precede buildLocationSettingsRequest, which reads mLocationRequest.
        createLocationRequest();
        buildLocationSettingsRequest();

        // The Handler is created on the main thread, so onReceiveResult runs there.
        mResultReceiver = new AddressResultReceiver(new Handler());
    }

    /**
     * Updates fields based on data stored in the bundle.
     *
     * @param savedInstanceState The activity state saved in the Bundle.
     */
    @SuppressWarnings("MissingPermission")
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        // Null on a fresh start; otherwise each field is restored only if its key was saved.
        if (savedInstanceState != null) {

            // Update the value of mIsLocationUpdatesPermitted
            if (savedInstanceState.keySet().contains(KEY_IS_FETCHING_LOCATION_PERMITTED)) {
                mIsLocationUpdatesPermitted = savedInstanceState.getBoolean(
                        KEY_IS_FETCHING_LOCATION_PERMITTED);
            }

            // Update the value of mRequestingLocationUpdates from the Bundle
            if (savedInstanceState.keySet().contains(KEY_REQUESTING_LOCATION_UPDATES)) {
                mRequestingLocationUpdates = savedInstanceState.getBoolean(
                        KEY_REQUESTING_LOCATION_UPDATES);
            }

            // Update the value of mCurrentLocation from the Bundle.
            if (savedInstanceState.keySet().contains(KEY_LOCATION)) {
                mCurrentLocation = savedInstanceState.getParcelable(KEY_LOCATION);
            }

            // Update the value of mLastUpdateTime from the Bundle.
            if (savedInstanceState.keySet().contains(KEY_LAST_UPDATED_TIME_STRING)) {
                mLastUpdateTime = savedInstanceState.getString(KEY_LAST_UPDATED_TIME_STRING);
            }
        }
    }

    /**
     * Builds a GoogleApiClient. Uses this.addApi() to request the LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        LogUtil.d("Building GoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Sets up the location request with high accuracy and the update intervals.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Uses a {@link com.google.android.gms.location.LocationSettingsRequest.Builder} to build
     * a {@link com.google.android.gms.location.LocationSettingsRequest} that is used for checking
     * if a device has the needed location settings.
     */
    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Check if the device's location settings are adequate for the app's needs using the
     * {@link com.google.android.gms.location.SettingsApi#checkLocationSettings(GoogleApiClient,
     * LocationSettingsRequest)} method, with the results provided through a {@code PendingResult}.
     */
    protected void checkLocationSettings() {
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(
                        mGoogleApiClient,
                        mLocationSettingsRequest
                );

        result.setResultCallback(this);
    }
    /**
     * The callback invoked when
     * {@link com.google.android.gms.location.SettingsApi#checkLocationSettings(GoogleApiClient,
     * LocationSettingsRequest)} is called. Examines the
     * {@link com.google.android.gms.location.LocationSettingsResult} object and determines if
     * location settings are adequate. If they are not, begins the process of presenting a location
     * settings dialog to the user.
     */
    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();

        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                LogUtil.i("All location settings are satisfied.");
                startLocationUpdates();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                LogUtil.i("Location settings are not satisfied. Show the user a dialog to" +
                        "upgrade location settings ");

                try {
                    // Show the dialog by calling startResolutionForResult(), and check the result
                    // in onActivityResult().
                    status.startResolutionForResult(LocationBaseActivity.this, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    FirebaseCrash.report(e);
                    LogUtil.e("PendingIntent unable to execute request.");
                }
                break;
            // No retry happens here; the country code keeps its current value.
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                LogUtil.i("Location settings are inadequate, and cannot be fixed here. Dialog " + "not created.");
                break;
        }
    }

    /**
     * Handles the user's answer to the location settings dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Check for the integer request code originally supplied to startResolutionForResult().
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        LogUtil.i("User agreed to make required location settings changes.");
                        startLocationUpdates();
                        break;
                    case Activity.RESULT_CANCELED:
                        // Declining blocks future connects in onStart for this activity.
                        mIsLocationUpdatesPermitted = false;
                        LogUtil.i("User chose not to make required location settings changes.");
                        break;
                }
                break;
        }
    }

    public void startUpdatesHandler() {
        checkLocationSettings();
    }

    protected void startLocationUpdates() {
        // Updates start only while connected and with fine location permission. Request code 4 is
        // the one onRequestPermissionsResult handles.
        if (mGoogleApiClient.isConnected() && AppUtils.checkForPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, 4)) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient,
                    mLocationRequest,
                    this
            ).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    // Marks updates as active so onResume restarts them, then geocodes the current
                    // location.
                    mRequestingLocationUpdates = true;

                    startIntentService();
                }
            });
        }
    }

    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient,
                this
        ).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                mRequestingLocationUpdates = false;
            }
        });
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Connecting leads to onConnected, which fetches the location.
        if(mIsLocationUpdatesPermitted) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Within {@code onPause()}, we stop location updates. Here, we resume location updates.
        if (mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop, including when onStart skipped connect.
        mGoogleApiClient.disconnect();
    }

    // accept or decline user GPS location
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

        if (requestCode == 4) {
            // An empty grantResults means the request was interrupted; it is treated like a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // user press accept
                getUserLocation();
            }
            return;
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        LogUtil.i("Connected to GoogleApiClient");

        getUserLocation();
    }

    @SuppressWarnings("MissingPermission")
    public void getUserLocation()
    {
        if (AppUtils.checkForPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, 4)) {
            // Skipped when a location is already known, for example one restored from the bundle,
            // or when the last fix is mocked.
            if(mCurrentLocation == null && !isMockLocation(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient))) {

                mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());

                // With a fix, geocode only if a Geocoder backend exists. Without one, fall back to
                // the settings check and live updates.
                if (mCurrentLocation != null) {

                    if (Geocoder.isPresent()) {
                        startIntentService();
                    }
                } else {
                    startUpdatesHandler();
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Mocked fixes are ignored, so location and time stay unchanged.
        if(!isMockLocation(location)){
            mCurrentLocation = location;
            mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());

            startIntentService();
        }

    }

    @Override
    public void onConnectionSuspended(int cause) {
       LogUtil.i("Connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Google Play services can resolve some errors it detects.
        // If the error has a resolution, try sending an Intent to
        // start a Google Play services activity that can resolve error.

        FirebaseCrash.report(new Exception("onConnectionFailed(): " + result.getErrorMessage()));

        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                FirebaseCrash.report(e);

                // Thrown if Google Play services canceled the original
                // PendingIntent
                mGoogleApiClient.connect();
            }
        } else {
            // If no resolution is available, log the error code.
          LogUtil.i("Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
        }
    }

    @SuppressWarnings("deprecation")
    private boolean isMockLocation(Location location) {
        boolean isMock = false;

        if(location != null) {
            // API 18 and up checks each fix; older versions read the global setting, where any
            // value other than "0" counts as mock.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                isMock = location.isFromMockProvider();
            } else {
               isMock = !Settings.Secure.getString(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
            }
        }

        // Reported on every detection, so repeated mocked updates report repeatedly.
        if(isMock)
            FirebaseCrash.report(new Exception("User was trying to use Fake GPS app"));

        return isMock;
    }

    /**
     * Stores activity data in the Bundle.
     */
    public void onSaveInstanceState(Bundle outState) {

        outState.putBoolean(KEY_IS_FETCHING_LOCATION_PERMITTED, mIsLocationUpdatesPermitted);
        outState.putBoolean(KEY_REQUESTING_LOCATION_UPDATES, mRequestingLocationUpdates);
        outState.putParcelable(KEY_LOCATION, mCurrentLocation);
        outState.putString(KEY_LAST_UPDATED_TIME_STRING, mLastUpdateTime);
        super.onSaveInstanceState(outState);
    }

    /**
     * The extra keys below must match the ones FetchAddressIntentService reads.
     */
    protected void startIntentService()
    {
        // Create an intent for passing to the intent service responsible for fetching the address.
        Intent intent = new Intent(this, FetchAddressIntentService.class);

        // Pass the result receiver as an extra to the service.
        intent.putExtra("com.belmetor.money.make.cash.RECEIVER", mResultReceiver);

        // Pass the location data as an extra to the service.
        intent.putExtra("com.belmetor.money.make.cash.LOCATION_DATA_EXTRA", mCurrentLocation);

        // Start the service. If the service isn't already running, it is instantiated and started
        // (creating a process for it if needed); if it is running then it remains running. The
        // service kills itself automatically once all intents are processed.
        startService(intent);
    }

    @SuppressLint("ParcelCreator")
    class AddressResultReceiver extends ResultReceiver {
        /**
         * Create a new ResultReceive to receive results.  Your
         * {@link #onReceiveResult} method will be called from the thread running
         * <var>handler</var> if given, or from an arbitrary thread if null.
         *
         * @param handler
         */
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         *  Receives data sent from FetchAddressIntentService.
         * @param resultCode
         * @param resultData
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // Country code or error message sent from the intent service.
            mCountryCodeOutput = resultData.getString("com.belmetor.money.make.cash.RESULT_DATA_KEY");

            // Handle the user location if an address was found.
            if (resultCode == 0) {
                // Only result code 0 counts as success. On any other code mCountryCodeOutput holds
                // the error text, and nothing else changes.
                handleUserLocation();
            }
        }
    }


    @Override
    public void onResponse(NetworkManager.RequestId requestId, List<?> values) {
        if(this != null)
        {
            switch(requestId)
            {
                default:
                    break;
            }
        }
    }

    @Override
    public void onError(NetworkManager.RequestId requestId, String errorMsg) {

    }

    protected void handleUserLocation()
    {
        // Once a country is known, further updates would only re-trigger the address service.
        if(mGoogleApiClient.isConnected())
            stopLocationUpdates();

        // User is updated and MainActivity notified only when the code actually changes.
        if(!(StringUtils.equals(User.getInstance().getCountryCode(), mCountryCodeOutput)))
        {
            User.getInstance().setCountryCode(mCountryCodeOutput);

            ((MainActivity)this).onPostLocationFetched(mCountryCodeOutput);
        }
        // Called on every successful result, even when the country is unchanged.
        User.getInstance().changeLocation(this, mCountryCodeOutput, this);
    }
}

// Stand-in for Google Play services (play-services-location): com.google.android.gms.location.SettingsApi.
package com.google.android.gms.location;

import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Settings are satisfied while the device has GPS or network location on. There is no settings
 * dialog to offer here, so otherwise they cannot be changed.
 */
public class SettingsApi {

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                       LocationSettingsRequest request) {
        LocationManager manager = FusedLocationProviderApi.locationManager(client);
        // RESOLUTION_REQUIRED never comes from here, though Play services returns it when its
        // dialog could turn location on.
        boolean on = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return new PendingResult<>(new LocationSettingsResult(new Status(on
                ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
    }
}

// Stand-in for Google Play services (play-services-location): com.google.android.gms.location.LocationSettingsRequest.
package com.google.android.gms.location;

/**
 * The requests whose settings are checked. The stand-in SettingsApi does not read them.
 */
public final class LocationSettingsRequest {

    public static final class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}

// Stand-in for Google Play services (play-services-location): com.google.android.gms.location.FusedLocationProviderApi.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Locations from the device's own LocationManager (the client's context); callers hold the permission.
 */
@SuppressLint("MissingPermission")
public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

    /** The first last known fix of GPS, network and passive, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = locationManager(client);
        for (String provider : PROVIDERS) {
            // Takes the first fix in PROVIDERS order, not the newest, so an old GPS fix wins over
            // a newer network fix; Play services returns the fused provider's best recent
            // location.
            Location location = lm.getLastKnownLocation(provider);
            if (location != null) return location;
        }
        return null;
    }

    /** Updates from every enabled provider reach the listener on the main thread. */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
        LocationManager lm = locationManager(client);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        removeLocationUpdates(client, listener);
        forwarders.put(listener, forwarder);
        for (String provider : lm.getProviders(true)) {
            // Updates always arrive on the main looper; Play services delivers them on the looper
            // of the thread that made the request.
            lm.requestLocationUpdates(provider, request.getInterval(), 0, forwarder, Looper.getMainLooper());
        }
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = forwarders.remove(listener);
        if (forwarder != null) locationManager(client).removeUpdates(forwarder);
        return new PendingResult<>(new Status(0));
    }

    static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}

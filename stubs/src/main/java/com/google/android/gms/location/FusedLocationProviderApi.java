// Stand-in for Google Play services' fused location API: hands requests on to android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Unlike the fused provider, this returns the newest last-known fix among enabled
     * LocationManager providers, or null if none has one.
     */
    public Location getLastLocation(GoogleApiClient client) throws SecurityException {
        Location best = null;
        LocationManager lm = manager(client);
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener)
            throws SecurityException {
        Looper looper = Looper.myLooper();
        requestLocationUpdates(client, request, listener, looper != null ? looper : Looper.getMainLooper());
    }

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener, Looper looper) throws SecurityException {
        removeLocationUpdates(client, listener);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        forwarders.put(listener, forwarder);
        LocationManager lm = manager(client);
        // Only the priority and interval of the request are read, unlike the library, which also
        // honours fields such as the fastest interval. Any priority other than high accuracy maps
        // to the network provider.
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (lm.getProvider(provider) == null) {
            provider = LocationManager.PASSIVE_PROVIDER;
        }
        lm.requestLocationUpdates(provider, request.interval, 0f, forwarder, looper);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            manager(client).removeUpdates(forwarder);
        }
    }
}

/*
 * Stand-in for Play services' fused location provider (FusedLocationProviderClient): Play services
 * is not on the JVM, so under Robolectric (the app's host here) the client answers from the device's
 * LocationManager, whose fixes a test gives through Robolectric's ShadowLocationManager for the gps
 * provider: the last known fix, updates to a LocationCallback (with the request's smallest
 * displacement and number of updates), flush (nothing is batched) and removal of updates.
 * Registered for every run in src/test/resources/robolectric.properties.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(className = "com.google.android.gms.location.FusedLocationProviderClient", isInAndroidSdk = false)
public class ShadowFusedLocationProviderClient {

    private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    private static LocationManager locationManager() {
        return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    }

    @Implementation
    protected Task<Location> getLastLocation() {
        return Tasks.forResult(locationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        final int numUpdates = request.getNumUpdates();
        LocationListener listener = new LocationListener() {
            int delivered;

            @Override
            public void onLocationChanged(Location location) {
                if (++delivered >= numUpdates) {
                    removeLocationUpdates(callback);
                }
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        listeners.put(callback, listener);
        locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, request.getSmallestDisplacement(),
                listener, looper != null ? looper : Looper.myLooper());
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager().removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> flushLocations() {
        return Tasks.forResult(null);
    }

    @Resetter
    public static void reset() {
        listeners.clear();
    }
}

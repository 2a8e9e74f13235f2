/*
 * Keeps one shared wrapper around the Play Services fused location client and mirrors each
 * location fix into the script object iformbuilder.location through ZCFormula. getInstance builds
 * the instance, which also fetches the static client, and resets that script object to an empty
 * one. locate registers the callback made by createLocationCallback for continuous or one-shot
 * updates. Each result is stored in _location, handed to the active listener and written out as
 * script assignments. stopUpdatingLocation unregisters only continuous updates.
 * setLocationChangeListener activates a new listener only after pending locations are flushed.
 */
package com.dalledor.apps.iform.core.util;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.data.ZCFormula;
import com.dalledor.apps.iform.core.data.ZCFormulaException;
import com.dalledor.apps.iform.core.interfaces.LocationChangedListener;

import java.util.Locale;

public class LocationHelper {

    private static LocationHelper _instance;
    /**
     * Log tag for the error messages written from the callback, getLocation and locate.
     */
    private String TAG = LocationHelper.class.getSimpleName();

    private LocationChangedListener mListener;
    private LocationChangedListener mPendingListener;
    private static FusedLocationProviderClient sFusedLocationProviderClient;
    private LocationCallback mLocationCallback;
    private LocationRequest mLocationRequest;

    /**
     * True only between locate(true) and stopUpdatingLocation, so it decides whether stopping has
     * anything to remove.
     */
    private boolean _updating = false;
    /**
     * Most recent fix, written by the update callback and by getLocation's task listeners; null
     * until one arrives or after a failed last-location lookup.
     */
    private Location _location;

    private ZCFormula zcFormula = ZCFormula.getInstance();

    public static synchronized LocationHelper getInstance() {
        // A new instance is also built when the static client is null, because the constructor is
        // what fills that shared client.
        if (_instance == null || sFusedLocationProviderClient == null) {
            _instance = new LocationHelper();
            try {
                // Creates the empty object that the update callback later fills with location
                // fields.
                ZCFormula.getInstance().eval("iformbuilder.location = new Object();");
            }
            catch (ZCFormulaException err) {
            // should never happen
            }
        }
        return _instance;
    }

    public LocationHelper() {
        // Assigns the static client, so every new instance replaces the client used by all
        // callers.
        sFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(EMApplication.getInstance().getApplicationContext());
    }

    /**
     * Determines whether the device's location setting enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        if(context == null) return false;

        // Starts as OFF so that a missing setting, caught below, reports location as disabled.
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        // API 19 and later expose a single location mode, while older releases list the allowed
        // providers as a string, where empty means none.
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    private LocationCallback createLocationCallback(){
        return new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null) {
                    // A result can carry several batched fixes, and only the newest one is kept.
                    _location = locationResult.getLastLocation();

                    if(mListener != null) {
                        mListener.onLocationChange(_location);
                    }

                    try {
                        String js = "";
                        // Locale.US forces a '.' decimal separator, since a ',' would produce
                        // invalid script numbers. %f prints six decimals, so a latitude of 12.5
                        // becomes 12.500000.
                        js += String.format(Locale.US, "iformbuilder.location.string = \"%s\"; ", Util.escapeForJavascript(Util.getLocationString(_location)));
                        js += String.format(Locale.US, "iformbuilder.location.speed = %f; ", _location.getSpeed());
                        js += String.format(Locale.US, "iformbuilder.location.latitude = %f; ", _location.getLatitude());
                        js += String.format(Locale.US, "iformbuilder.location.longitude = %f; ", _location.getLongitude());
                        js += String.format(Locale.US, "iformbuilder.location.altitude = %f; ", _location.getAltitude());
                        js += String.format(Locale.US, "iformbuilder.location.accuracy = %f; ", _location.getAccuracy());
                        // horizontalAccuracy repeats the single accuracy value, and
                        // verticalAccuracy is set to a constant 0.
                        js += String.format(Locale.US, "iformbuilder.location.horizontalAccuracy = %f; ", _location.getAccuracy());
                        js += String.format(Locale.US, "iformbuilder.location.verticalAccuracy = %f; ", 0.);
                        js += String.format(Locale.US, "iformbuilder.location.time = \"%s\"; ", Util.escapeForJavascript(Util.formatLocationTime(_location)));

                        zcFormula.eval(js);

                    }
                    catch(ZCFormulaException err) {
                        Log.e(TAG, err.getMessage());
                        // On a script error the listener has already been notified; only the
                        // mirrored script values stay stale.
                        return;
                    }

                }
            }
        };
    }

    public LocationRequest createLocationRequest(){
        LocationRequest locationRequest = new LocationRequest();
        // Asks for a fix every 1000 ms but accepts them as often as every 500 ms, using the
        // high-accuracy priority.
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(500);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }

    public Location getLocation(){
        try {
            // The lookup is asynchronous, so this method returns _location as it stands now, and
            // the task updates that field only when it completes, for later reads.
            sFusedLocationProviderClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            _location = location;
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            _location = null;
                            Log.e(TAG, e.getMessage());
                        }
                    });
        }
        catch(SecurityException err) {
            // shouldn't happen but it is better to be safe
            Log.e(TAG, err.getMessage());
            return _location;
        }

        return _location;
    }

    public void locate(boolean updating)
    {
        _updating = updating;

        // The callback is created once and reused, so removeLocationUpdates receives the same
        // object that was registered.
        if(mLocationCallback == null)
            mLocationCallback = createLocationCallback();

        mLocationRequest = createLocationRequest();

        if(!updating) {
            // if updating is false, we're only getting one location update
            mLocationRequest.setNumUpdates(1);
        }
        try {
            // A null looper makes the callback run on the calling thread's looper.
            sFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
        }
        catch(SecurityException err) {
            // shouldn't happen but it is better to be safe
            Log.e(TAG, err.getMessage());
        }
    }

    public void removeLocationChangeListener(){
        mPendingListener = null;
        mListener = null;
    }

    public void setLocationChangeListener(final LocationChangedListener listener){
        // The listener is only pending until flushed locations are delivered, so it never receives
        // fixes that were queued before it was set.
        mPendingListener = listener;
        sFusedLocationProviderClient.flushLocations().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // If another set or a remove happened while the flush ran, the pending listener
                // has changed and this one is dropped.
                if (mPendingListener == listener) {
                    mListener = listener;
                }
            }
        });
    }

    public void stopUpdatingLocation(){
        if (_updating) {
            sFusedLocationProviderClient.flushLocations();
            sFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            _updating = false;
        }
    }
}

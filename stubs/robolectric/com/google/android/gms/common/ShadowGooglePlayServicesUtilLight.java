/*
 * Stand-in for the presence of the Play services app on the device: Play services can't be had
 * under Robolectric (the app's host here), so the check that GoogleApiAvailability,
 * GooglePlayServicesUtil and the Play services libraries make answers SUCCESS (its services are the
 * other stand-ins in stubs/robolectric). Registered for every run in
 * src/test/resources/robolectric.properties.
 */
package com.google.android.gms.common;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gms.common.GooglePlayServicesUtilLight", isInAndroidSdk = false)
public class ShadowGooglePlayServicesUtilLight {

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}

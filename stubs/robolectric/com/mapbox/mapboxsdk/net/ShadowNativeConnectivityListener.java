/*
 * Stand-in for the native part of the Mapbox map renderer's connectivity listener: its native
 * library can't load on the JVM, so under Robolectric (the app's host here) the three native
 * methods do nothing. Registered for every run in src/test/resources/robolectric.properties.
 */
package com.mapbox.mapboxsdk.net;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.mapbox.mapboxsdk.net.NativeConnectivityListener", isInAndroidSdk = false)
public class ShadowNativeConnectivityListener {

    @Implementation
    protected void initialize() {
    }

    @Implementation
    protected void nativeOnConnectivityStateChanged(boolean connected) {
    }

    @Implementation
    protected void finalize() {
    }
}

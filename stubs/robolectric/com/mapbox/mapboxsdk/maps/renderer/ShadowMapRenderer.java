/*
 * Stand-in for the native part of the Mapbox map renderer (MapRenderer): its native library can't
 * load on the JVM, so under Robolectric (the app's host here) its native methods do nothing
 * (Robolectric gives each the default answer) and the MapView inflates; the map draws nothing.
 * Registered for every run in src/test/resources/robolectric.properties.
 */
package com.mapbox.mapboxsdk.maps.renderer;

import org.robolectric.annotation.Implements;

@Implements(className = "com.mapbox.mapboxsdk.maps.renderer.MapRenderer", isInAndroidSdk = false)
public class ShadowMapRenderer {
}

/*
 * Stand-in for the native part of the Mapbox map renderer's file source (FileSource): its native
 * library can't load on the JVM, so under Robolectric (the app's host here) its native methods do
 * nothing (Robolectric gives each the default answer). Registered for every run in
 * src/test/resources/robolectric.properties.
 */
package com.mapbox.mapboxsdk.storage;

import org.robolectric.annotation.Implements;

@Implements(className = "com.mapbox.mapboxsdk.storage.FileSource", isInAndroidSdk = false)
public class ShadowFileSource {
}

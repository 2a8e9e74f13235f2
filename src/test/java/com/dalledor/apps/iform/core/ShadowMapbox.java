package com.dalledor.apps.iform.core;

import android.content.Context;

import com.mapbox.mapboxsdk.Mapbox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test helper: the Mapbox map SDK starts a native connectivity listener that the JVM can't load,
 * so under Robolectric EMApplication's Mapbox start does nothing. Name it in @Config(shadows)
 * of tests that run EMApplication.
 */
@Implements(Mapbox.class)
public class ShadowMapbox {

    @Implementation
    protected static Mapbox getInstance(Context context, String accessToken) {
        return null;
    }
}

/*
 * Suspend-style operations to post one Location or a list of them, resuming with a Location or a
 * list of Locations respectively.
 */
package com.evnevia.heartbeatsdk;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface OnlineLocationRepository {

    Object postLocation(Location location, Continuation<? super Location> continuation);

    Object postLocations(List<Location> locations, Continuation<? super List<Location>> continuation);
}

package com.dalledor.apps.iform.core.interfaces;

import android.location.Location;

/**
 * Receives location updates from whatever tracks the device position.
 */
public interface LocationChangedListener {
	
	/***
	 * Will be called, when current location changes. New location applied via "location" variable **/
	
	public void onLocationChange(Location location);
}

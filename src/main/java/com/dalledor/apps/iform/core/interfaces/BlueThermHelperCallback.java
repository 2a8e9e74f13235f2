/*
 * Single-method callback that asks the implementer to create its BlueTherm helper.
 */
package com.dalledor.apps.iform.core.interfaces;

public interface BlueThermHelperCallback {
	public void createBlueThermHelper();
}

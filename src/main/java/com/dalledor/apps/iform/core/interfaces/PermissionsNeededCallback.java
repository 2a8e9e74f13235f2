/*
 * Callback that tells the implementer which permission names still need to be requested.
 */
package com.dalledor.apps.iform.core.interfaces;

public interface PermissionsNeededCallback {
	
	public void needToRequestPermissions(String[] permissions);
}

/*
 * Callback that delivers an entered old password, or a request to delete the database instead.
 */
package com.dalledor.apps.iform.core.interfaces;

public interface OldPasswordCallback {
	
	public void onOldPasswordEntered(String oldPassword);
	
	public void onDeleteDatabase();
}

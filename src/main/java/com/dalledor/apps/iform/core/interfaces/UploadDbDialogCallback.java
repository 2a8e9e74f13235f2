/*
 * Callback that receives a system password and a zcOrgPassword string submitted together.
 */
package com.dalledor.apps.iform.core.interfaces;

public interface UploadDbDialogCallback {
	
	public void onPasswordSubmit(String systemPassword, String zcOrgPassword);
}

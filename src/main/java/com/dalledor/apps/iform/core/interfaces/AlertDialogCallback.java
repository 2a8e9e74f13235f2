/*
 * Callback pair through which an implementer is told whether an alert dialog was confirmed or
 * cancelled.
 */
package com.dalledor.apps.iform.core.interfaces;

public interface AlertDialogCallback {
	public void onAlertDialogOk();
	public void onAlertDialogCancel();
}

/*
 * Callback with no arguments that signals printing has finished.
 */
package com.dalledor.apps.iform.core.interfaces;

public interface PrintFinishedCallback {
	
	public void printFinished();
}

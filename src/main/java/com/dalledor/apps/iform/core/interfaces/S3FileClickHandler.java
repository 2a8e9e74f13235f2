/*
 * Callback that receives the name of a clicked file.
 */
package com.dalledor.apps.iform.core.interfaces;

public interface S3FileClickHandler{
	
	public void onFileClicked(String fileName);
}

/*
 * Callback that starts downloading a named item or reports that the download was cancelled.
 */
package com.dalledor.apps.iform.core.interfaces;

public interface S3DownloadListener {
	
	public void startDownload(String name);
	public void onDownloadCanceled();
}

/*
 * Callback that passes a path, a filename and a long fontSize value when media may need
 * downloading.
 */
package com.dalledor.apps.iform.core.interfaces;

public interface DownloadMediaListener {
	
	public void shouldDownloadMedia(String path, String filename, long fontSize);
}

/*
 * Callback for an image size choice: a plain selection, an extra-large selection with width and
 * height, or a refresh.
 */
package com.dalledor.apps.iform.core.interfaces;

public interface ImageSizeAlertListener {
	
	public void onSmallMediumLargeSelected();
	
	public void onExtraLargeSelected(int width, int height);
	
	public void refreshFragment(int width, int height);	
}

// Stand-in for com.zebra.sdk.graphics.internal.ZebraImageAndroid of the Zebra Link-OS printer SDK
// (a vendor SDK for a device, not served): an Android Bitmap to be sent to a printer.
package com.zebra.sdk.graphics.internal;

import android.graphics.Bitmap;

public class ZebraImageAndroid {

	private final Bitmap bitmap;

	public ZebraImageAndroid(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}
}

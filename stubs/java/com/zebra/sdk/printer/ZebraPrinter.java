// Stand-in for com.zebra.sdk.printer.ZebraPrinter of the Zebra Link-OS printer SDK (a vendor SDK
// for a device, not served): the printer calls the app makes, in ZPL over a Connection.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;

import java.util.Map;

public interface ZebraPrinter {

	/** The stored format at the path (e.g. "E:LABEL.ZPL"), or null when the printer has none. */
	byte[] retrieveFormatFromPrinter(String formatPathOnPrinter) throws ConnectionException;

	/** The ^FN fields of a format's text, in order. */
	FieldDescriptionData[] getVariableFields(String formatText);

	/** Stores the image on the printer as a graphic of the given size. */
	void storeImage(String deviceDriveAndFileName, ZebraImageAndroid image, int width, int height)
			throws ConnectionException;

	/** Prints the stored format with the field number -> value pairs. */
	void printStoredFormat(String formatPathOnPrinter, Map<Integer, String> vars) throws ConnectionException;
}

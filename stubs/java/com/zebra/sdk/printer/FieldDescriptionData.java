// Stand-in for com.zebra.sdk.printer.FieldDescriptionData of the Zebra Link-OS printer SDK (a
// vendor SDK for a device, not served): one variable field (^FN) of a stored format.
package com.zebra.sdk.printer;

public class FieldDescriptionData {

	public final int fieldNumber;
	/** The quoted name after ^FN<number>, or null when the field has none. */
	public final String fieldName;

	public FieldDescriptionData(int fieldNumber, String fieldName) {
		this.fieldNumber = fieldNumber;
		this.fieldName = fieldName;
	}
}

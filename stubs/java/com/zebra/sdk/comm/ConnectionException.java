// Stand-in for com.zebra.sdk.comm.ConnectionException of the Zebra Link-OS printer SDK (a vendor
// SDK for a device, not served): a connection to the printer failed or is not open.
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {

	public ConnectionException(String message) {
		super(message);
	}
}

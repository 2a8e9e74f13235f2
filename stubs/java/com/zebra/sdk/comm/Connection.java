// Stand-in for com.zebra.sdk.comm.Connection of the Zebra Link-OS printer SDK (a vendor SDK for a
// device, not served): a byte channel to a printer.
package com.zebra.sdk.comm;

public interface Connection {

	void open() throws ConnectionException;

	void close() throws ConnectionException;

	void write(byte[] data) throws ConnectionException;

	/** The bytes the printer has sent back so far (possibly none). */
	byte[] read() throws ConnectionException;
}

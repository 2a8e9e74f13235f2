// Stand-in for com.zebra.sdk.comm.BluetoothConnectionInsecure of the Zebra Link-OS printer SDK
// (a vendor SDK for a device, not served). There is no printer here: the connection opens only to
// a device that the BluetoothAdapter (Robolectric's under tests) has bonded, and what is written
// goes to the SimulatedPrinter of that address, which records it and answers format uploads.
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Set;

public class BluetoothConnectionInsecure implements Connection {

	private final String macAddress;
	private boolean open;

	public BluetoothConnectionInsecure(String macAddress) {
		this.macAddress = macAddress;
	}

	@Override
	public void open() throws ConnectionException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bonded = adapter == null ? null : adapter.getBondedDevices();
		if (bonded != null) {
			for (BluetoothDevice device : bonded) {
				if (device.getAddress().equalsIgnoreCase(macAddress)) {
					open = true;
					return;
				}
			}
		}
		throw new ConnectionException("Could not connect to device: " + macAddress);
	}

	@Override
	public void close() {
		open = false;
	}

	@Override
	public void write(byte[] data) throws ConnectionException {
		checkOpen();
		SimulatedPrinter.at(macAddress).receive(data);
	}

	@Override
	public byte[] read() throws ConnectionException {
		checkOpen();
		return SimulatedPrinter.at(macAddress).takeReply();
	}

	private void checkOpen() throws ConnectionException {
		if (!open) {
			throw new ConnectionException("The connection is not open");
		}
	}
}

/*
 * Discovers and tracks Bluetooth LE thermometers through the platform adapter. Construction runs
 * onScanTimeout, which registers an adapter-state receiver, fetches the BluetoothAdapter and
 * checks for BLE support; the compat subclass then builds its scan callback. beginScan clears the
 * per-scan address set and starts the native scan through describeTransport. Each scan hit that
 * carries the right manufacturer data becomes a BleDevice, once per address, through
 * onLeDeviceFound and addDevice. stopScan2 stops the native scan and reports success, and
 * adjustScanResults then marks each device that is not connected as DISCONNECTED or UNAVAILABLE,
 * depending on whether the scan saw it.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.co.galnorio.thermalib.ble.ScanRecord;

abstract class BleTransportAdapter extends TransportAdapter {

	private static final String TAG = "BLEAdapter";

	// manufacturer id carried in the scan record of ETI devices
	private static final int ICODE_ID = 886;

	protected BluetoothAdapter adapter = null;

	/**
	 * Addresses already turned into devices during the current scan; cleared at the start of each
	 * scan so a device is reported once per scan.
	 */
	private Set<String> scannedAddresses = new HashSet<String>();

	abstract boolean describeTransport();

	abstract void stopNativeScan();

	/**
	 * Set in beginScan once the native scan has started, cleared in stopScan2, and read by
	 * isScanInProgress.
	 */
	boolean scanning = false;

	private static class CompatBleTransportAdapter extends BleTransportAdapter {

		private static final String TAG = "BLEAdapter(Compat)";

		/**
		 * Assigned in onScanTimeout, which the base constructor calls. The field has no
		 * initializer, so the value assigned during super() is kept; giving it an initializer
		 * would reset it to null after construction.
		 */
		private BluetoothAdapter.LeScanCallback scanCallback;

		CompatBleTransportAdapter(Context context, Delegate delegate) throws ThermaLibException {

			super(context, "Bluetooth LE Scanner(Compat)", delegate);
		}

		@Override
		protected boolean describeTransport() {
			Log.d(TAG, "COMPAT SCAN STARTED");

			// Starts the native scan; when the adapter is off it returns false without scanning,
			// and beginScan then reports FAILURE_UNSPECIFIED.
			return this.isAdapterEnabled() && adapter.startLeScan(scanCallback);
		}

		@Override
		protected void stopNativeScan() {
			if (this.isAdapterEnabled()) {
				adapter.stopLeScan(scanCallback);
			}
		}

		@Override
		protected void onScanTimeout() throws ThermaLibException {
			// Runs from the base constructor: the super call does the adapter setup and may throw,
			// in which case no callback is built.
			super.onScanTimeout();

			this.scanCallback = new BluetoothAdapter.LeScanCallback() {
				@Override
				public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
					ScanRecord record = ScanRecord.parseFromBytes(scanRecord);

					// Only records carrying manufacturer data under ICODE_ID become devices; other
					// hits are just logged.
					if (CompatBleTransportAdapter.this.isEtiDevice(record)) {
						CompatBleTransportAdapter.this.onLeDeviceFound(bluetoothDevice, record);
					}
					else {
						Log.d(TAG, String.format("Non ETI device detected in scan : %s , %s",
								record.getDeviceName(), bluetoothDevice.getAddress()));
					}
				}
			};
		}

		private boolean isEtiDevice(ScanRecord record) {
			return null != record.getManufacturerSpecificData(BleTransportAdapter.ICODE_ID);
		}
	}

	/**
	 * Returns the compat adapter; a ThermaLibException from the setup run by its constructor
	 * passes to the caller.
	 */
	static TransportAdapter create(Context context, Delegate delegate, boolean compatMode)
		throws ThermaLibException {

		return new BleTransportAdapter.CompatBleTransportAdapter(context, delegate);
	}

	boolean isAdapterEnabled() {

		return adapter != null && adapter.isEnabled();
	}

	@Override
	final void beginScan() {
		// With the adapter off only a toast is shown, and no scan-complete result is reported.
		if (!this.isAdapterEnabled()) { // can't scan, adapter's not on
			Toast.makeText(this.getContext(), "Bluetooth not enabled", Toast.LENGTH_SHORT).show();
		}
		else {
			// A call made while a scan is already running is ignored.
			if (!isScanInProgress()) {
				scannedAddresses.clear();

				if (!this.describeTransport()) {

					reportScanComplete(ThermaLib.ScanResult.FAILURE_UNSPECIFIED);

					Log.e(TAG, "Error with scanning");
				}
				else {
					scanning = true;

					Log.d(TAG, "BLE Scan Started.");
				}
			}
		}
	}

	@Override
	final boolean stopScan2() {

		boolean scan_terminated = false;

		Log.d(TAG, "BLE: stopScan");

		if (isScanInProgress()) {
			Log.d(TAG, "stopping scan..");

			// The flag is cleared before completion is reported, so isScanInProgress already
			// returns false to anything called from that report.
			stopNativeScan();

			scanning = false;

			this.notifyScanComplete(ThermaLib.ScanResult.SUCCESS);

			scan_terminated = true;
		}
		else {
			Log.d(TAG, "stopScan() = scanning was not active");
		}

		return scan_terminated;
	}

	@Override
	protected boolean isScanInProgress() {
		return scanning;
	}

	@Override
	boolean isServiceConnected() {
		return adapter.isEnabled();
	}

	private BleTransportAdapter(Context context, String transportName, Delegate delegate) throws ThermaLibException {
		super(context, TransportUtils.TRANSPORT_BLUETOOTH_LE, transportName, delegate);

		// Setup lives in onScanTimeout and dispatches to the subclass override, so the subclass's
		// own setup also runs here.
		this.onScanTimeout();
	}

	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A missing extra yields ERROR, which falls to the default branch and changes
				// nothing.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
					case BluetoothAdapter.STATE_OFF:
						// Adapter off: every device of this transport that is not UNSUPPORTED
						// becomes UNAVAILABLE.
						for (Device device : findDevicesOfTransport()) {
							if (device.getConnectionState() != Device.ConnectionState.UNSUPPORTED) {
								Log.d(TAG, device.getDeviceName() + ": Bluetooth Adapter has turned off - device became unavailable");

								((BaseDevice) device).setConnectionState(Device.ConnectionState.UNAVAILABLE, System.currentTimeMillis());
							}
						}
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						Log.d(TAG, "Bluetooth Adapter is turning on");
						break;
					case BluetoothAdapter.STATE_ON:
						// Adapter on again: the same devices move to DISCONNECTED.
						for (Device device : findDevicesOfTransport()) {
							if (device.getConnectionState() != Device.ConnectionState.UNSUPPORTED) {
								Log.d(TAG, device.getDeviceName() + ": Bluetooth Adapter has turned on - device became disconnected");

								((BaseDevice) device).setConnectionState(Device.ConnectionState.DISCONNECTED, System.currentTimeMillis());
							}
						}
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						Log.d(TAG, "Bluetooth Adapter is turning off");
						break;
					default:
						break;
				}
			}
		}
	};

	protected void onScanTimeout() throws ThermaLibException {

		// The receiver is registered before the checks below, so it stays registered even when one
		// of them throws.
		this.getContext().registerReceiver(this.stateReceiver, new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED));

		BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);

		if (bluetoothManager == null) {
			throw new ThermaLibException("Cannot connect to system Bluetooth");
		}

		adapter = bluetoothManager.getAdapter();

		if (adapter == null) {
			throw new ThermaLibException("Cannot communicate with system Bluetooth Adapter");
		}

		// A device without the BLE feature leaves adapter null and fails construction.
		if (!this.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			adapter = null;

			throw new ThermaLibException("Bluetooth Low Energy not supported by this device");
		}
	}

	protected void onLeDeviceFound(BluetoothDevice bluetoothDevice, ScanRecord scanRecord) {

		// Dedup by hardware address: repeated advertisements from one device during a scan create
		// only one BleDevice.
		if (!scannedAddresses.contains(bluetoothDevice.getAddress())) {
			scannedAddresses.add(bluetoothDevice.getAddress());

			this.addDevice(new BleDevice(this.getContext(), bluetoothDevice, scanRecord));
		}
	}

	@Override
	Device createDevice(Context context, String identifier) {
		// getRemoteDevice throws IllegalArgumentException unless identifier is a valid Bluetooth
		// address such as 00:11:22:AA:BB:CC; the device is built without a scan record.
		BluetoothDevice btDevice = adapter.getRemoteDevice(identifier);

		return new BleDevice(context, btDevice, null);
	}

	@Override
	protected void adjustScanResults(ThermaLib.ScanResult scanResult, List<Device> scanResults) {

		Log.d(TAG, "Post-Scan Adjustments");

		// Reassigning scanResults only changes the local reference used below. A
		// service-not-connected failure treats nothing as found, so every idle device becomes
		// UNAVAILABLE, and a scan-in-progress failure has the same effect through null. Any other
		// result uses the list as passed.
		switch (scanResult) {
			case FAILURE_SERVICE_NOT_CONNECTED:
				Log.d(TAG + ":PSA", "Service Not Connected");

				scanResults = new ArrayList<Device>();

				break;

			case FAILURE_SCAN_IN_PROGRESS:
				Log.d(TAG + ":PSA", "Scan In Progress");

				scanResults = null;

				break;
		}

		Log.d(TAG + ":PSA", "Num of devices for this transport:" + findDevicesOfTransport().size());

		for (Device device : findDevicesOfTransport()) {

			boolean wasDeviceFoundInThisScan
					= scanResults != null && scanResults.contains(device);

			Log.d(TAG + ":PSA", "Device: " + device.getDeviceName() + ", current state: "
					+ device.getConnectionState().name() + ": " + (wasDeviceFoundInThisScan ? "was found in scan" : "WAS NOT found in scan"));

			switch (device.getConnectionState()) {
				// Connected or connecting devices keep their state whatever the scan saw.
				case CONNECTED:
				case CONNECTING:
					break;

				default:

					// Example: a DISCONNECTED device missing from the results becomes UNAVAILABLE,
					// and an UNAVAILABLE device seen in the scan becomes DISCONNECTED.
					if (device instanceof BaseDevice) {

						((BaseDevice) device).setConnectionState(
								wasDeviceFoundInThisScan ? Device.ConnectionState.DISCONNECTED
										: Device.ConnectionState.UNAVAILABLE, System.currentTimeMillis());
					}
					break;
			}
		}
	}
}

/*
 * Scanning transport for simulated devices: beginScan offers every available SimulatedDeviceImpl
 * instance to the library at once, and the scan stays open until stopScan2 closes it with SUCCESS.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;
import android.util.Log;

class SimulationTransportAdapter extends TransportAdapter {
  private static final String TAG = "SimulationAdapter";

  private boolean scanning = false;

  SimulationTransportAdapter(Context context, String transportName, Delegate delegate) {
    super(context, TransportUtils.TRANSPORT_SIMULATED, transportName, delegate);
  }

  @Override
  void beginScan() {
    scanning = true;

    // UNAVAILABLE devices are skipped; all others are offered on every scan.
    for (SimulatedDevice device : SimulatedDeviceImpl.getAll()) {
      Log.d(TAG, String.format("Device <%s> is %savailable", device.getSerialNumber(), device.isAvailable() ? "" : "not "));

      if (device.isAvailable()) {
        this.addDevice(device);
      }
    }
  }

  @Override
  boolean stopScan2() {

    boolean wasScanning = scanning;

    if (scanning) {
      scanning = false;

      // Completion is reported only when a scan was running, so a second stop returns false and
      // reports nothing.
      this.reportScanComplete(ThermaLib.ScanResult.SUCCESS);
    }

    return wasScanning;
  }

  @Override
  protected boolean isScanInProgress() {
    return scanning;
  }

  @Override
  boolean isServiceConnected() {
    return true;
  }

  @Override
  Device createDevice(Context context, String identifier) {
    // Returns the existing simulated device for identifier, or a new one with a generated
    // identifier.
    return SimulatedDeviceImpl.getOrCreate(context, identifier);
  }
}

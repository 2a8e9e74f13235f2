/*
 * Keeps the single library instance: one transport adapter per transport type, the list of known
 * devices, and library events sent as local broadcasts. Construction checks each requested
 * transport by creating its adapter and drops any that fail, so later calls reach only transports
 * that started. Adapters report back through the Delegate methods. Found devices go into
 * deviceList and devicesByAddress and trigger a new-device broadcast, and scan completion becomes
 * a scan-complete broadcast carrying the device count and any error text.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

class ThermaLibImpl extends ThermaLib implements TransportAdapter.Delegate {
  private static final String TAG = "ThermaLib";

  /**
   * Keyed by device identifier and filled together with deviceList in addDevice.
   */
  private final Map<String, Device> devicesByAddress = new ConcurrentHashMap<String, Device>();
  private final List<Device> deviceList = new CopyOnWriteArrayList<Device>();
  private Context context;
  /**
   * Starts with Bluetooth LE only; initTransports replaces it with just the transports whose
   * adapter could be created.
   */
  private List<Integer> supportedTransports = Arrays.asList(TransportUtils.TRANSPORT_BLUETOOTH_LE);
  /**
   * Cache of created adapters, so getOrCreateAdapter builds each type at most once when creation
   * succeeds.
   */
  private final Map<Integer, TransportAdapter> adapters = new HashMap<Integer, TransportAdapter>();

  private boolean compatMode;

  private static ThermaLibImpl instance;

  private ThermaLibImpl(Context context, boolean compatMode) {

    this.context = context;
    this.compatMode = compatMode;

    this.initTransports();
  }

  static ThermaLib getInstance(Context context) {

    return getInstance(context, false);
  }

  private static synchronized ThermaLib getInstance(Context context, boolean compatMode) {

    // The first call fixes the context and the compat flag; later calls return the same instance
    // and ignore both.
    if (instance == null) {

      if (context == null) {
        throw new IllegalArgumentException("Context is null");
      }

      // Holding the application context rather than the caller's avoids keeping an activity alive
      // for the life of the singleton.
      instance = new ThermaLibImpl(context.getApplicationContext(), compatMode);

      Log.i("Thermalib", "Version " + instance.getVersionNumber());
    }

    return instance;
  }

  private boolean isTransportSupported(int transport) {

    // Creating the adapter is part of the check, so a transport whose adapter throws during setup
    // counts as unsupported.
    boolean supported = supportedTransports.contains(transport) && getOrCreateAdapter(transport) != null;

    if (!supported) {

      Log.e(TAG, "Couldn't get transport adapter for " + TransportUtils.transportName(transport));
    }

    return supported;
  }

  private void broadcastRemoteSettings(Device device) {

    Intent intent = new Intent("uk.co.galnorio.thermalib.remotesc")
      .putExtra("uk.co.galnorio.thermalib.daddr", device.getIdentifier())
      .putExtra("uk.co.galnorio.thermalib.dtrntyp", device.getTransportType());

    sendBroadcast2(intent);
  }

  private void initTransports() {

    List<Integer> validatedTransports = new ArrayList<Integer>();

    // Example: with only Bluetooth LE requested and no BLE hardware, the loop validates nothing,
    // the log reports 1 unsupported transport, and the list becomes empty.
    for (Integer transport : this.getSupportedTransports()) {

      if (this.isTransportSupported(transport)) {

        Log.d(TAG, "Transport added: " + TransportUtils.transportName(transport));

        validatedTransports.add(transport);
      }
    }

    if (validatedTransports.size() != this.getSupportedTransports().size()) {

      Log.e(TAG, String.format("%d requested transports cannot be supported", this.getSupportedTransports().size() - validatedTransports.size()));

      // Replacing the list is what keeps getOrCreateAdapter from retrying a failed transport
      // later.
      supportedTransports = validatedTransports;
    }
  }

  @Override
  public Device createDevice(Context context, String identifier, int transportType) {

    TransportAdapter adapter = this.getOrCreateAdapter(transportType);

    if (adapter == null) {
      // %02x prints the type in hex, so 128 appears as 80.
      throw new IllegalArgumentException(String.format("createDevice(): unrecognised transport type: %02x", transportType));
    }

    Device device = adapter.createDevice(this.getContext(), identifier);

    if (device != null) {

      Log.d(TAG, String.format("Device created: %s (%s)", device.getDeviceName(), device.getIdentifier()));

      this.addDevice(device);
    }
    else {
      Log.e(TAG, String.format("Device creation failed: %s", identifier));
    }

    return device;
  }

  @Override
  public void deregisterCallbacks(Object token) {

    CallbackRegistry.deregister(this.getContext(), token);
  }

  @Override
  public List<Device> getDeviceList() {

    return deviceList;
  }

  public Device getDeviceWithAddress(String address) {

    // ConcurrentHashMap rejects null keys, so the null check also prevents a NullPointerException.
    return address == null || address.equals("") ? null : devicesByAddress.get(address);
  }

  @Override
  public Device getDeviceWithAddressAndTransport(String address, int transportType) {

    // A device is returned only when one exists for the address and its transport type matches.
    return address == null || address.length() == 0
      || this.getDeviceWithAddress(address) == null
      || this.getDeviceWithAddress(address).getTransportType() != transportType
      ? null : this.getDeviceWithAddress(address);
  }

  @Override
  public Device getDeviceWithIdentifier(String identifier) {

    return this.getDeviceWithAddress(identifier);
  }

  public List<Integer> getSupportedTransports() {

    return this.supportedTransports;
  }

  @Override
  public void onDeviceFound(TransportAdapter adapter, Device device) {

    // Only unseen devices are added and sent an update broadcast; repeats are ignored.
    if (device != null && !deviceList.contains(device)) {

      this.addDevice(device);

      ((BaseDevice) device).broadcastUpdate(System.currentTimeMillis());
    }
  }

  @Override
  public void onRemoteSettingsChange(TransportAdapter adapter, Device device) {

    broadcastRemoteSettings(device);
  }

  @Override
  public void onScanComplete(TransportAdapter adapter, ScanResult scanResult, List<Device> scanResults) {

    // A null result list counts as 0 devices, and any result other than SUCCESS gets an error
    // message built from its description.
    int num_devices = scanResults == null ? 0 : scanResults.size();

    int errnum = scanResult == ScanResult.SUCCESS ? 0 : -1;

    String errorMessage = errnum == 0 ? null : String.format("Scan failed: %s", scanResult.getDesc());

    // Broadcast the event to all intent listeners

    broadcastScanComplete(adapter.getTransportType(), scanResult, num_devices, errorMessage);
  }

  @Override
  public Object registerCallbacks(ClientCallbacks callbacks, String description) {
    if (callbacks == null) {
      throw new IllegalArgumentException("Can not register null callback");
    }

    // The registration object itself is the token the caller later passes to deregisterCallbacks.
    CallbackRegistration registration = new CallbackRegistration(callbacks, description);

    CallbackRegistry.register(this.getContext(), registration);

    return registration;
  }

  @Override
  public boolean startScanForDevices(int transportType, int scanTimeoutMsecs) {

    boolean startScanResponse;

    TransportAdapter adapter = this.getOrCreateAdapter(transportType);

    if (adapter == null) {
      Log.d(TAG, "Null TransportAdapter");

      startScanResponse = false;
    } else {

      startScanResponse = adapter.startScan(scanTimeoutMsecs);

      Log.d(TAG, "Scan started with response = " + startScanResponse);
    }

    return startScanResponse;
  }

  protected Context getContext() {

    return context;
  }

  private TransportAdapter getOrCreateAdapter(int type) {

    TransportAdapter adapter = adapters.get(type);

    // Types outside supportedTransports are never created, so once initTransports drops a
    // transport this returns null for it.
    if (adapter == null && supportedTransports.contains(type)) {

      try {
        switch (type) {
          case TransportUtils.TRANSPORT_BLUETOOTH_LE:
            adapter = BleTransportAdapter.create(context, this, compatMode);
            break;

          case TransportUtils.TRANSPORT_SIMULATED:
            adapter = new SimulationTransportAdapter(context, "SimulationAdapter", this);
            break;

          case TransportUtils.TRANSPORT_CLOUD_SERVICE:
            adapter = CloudAdapter.getInstance(context, this);
            break;
        }
      } catch (ThermaLibException e) {
        adapter = null;

        Log.e(TAG, "COULD NOT CREATE TRANSPORT ADAPTER FOR: " + TransportUtils.transportName(type) + ": " + e.getMessage());
      }
    }

    if (adapter != null) {
      // Only non-null adapters are cached, so a failed type that is still listed is tried again on
      // the next call.
      adapters.put(type, adapter);
    }

    return adapter;
  }

  private void addDevice(Device device) {

    // The guard keeps deviceList free of duplicates and limits the new-device broadcast to one per
    // device.
    if (!deviceList.contains(device)) {
      deviceList.add(device);
      devicesByAddress.put(device.getIdentifier(), device);

      this.broadcastDeviceNew(device);
    }
  }

  private void broadcastDeviceNew(Device device) {

    Intent intent = new Intent("uk.co.galnorio.thermalib.dnew")
      .putExtra("uk.co.galnorio.thermalib.daddr", device.getIdentifier());

    sendBroadcast2(intent);
  }

  private void broadcastScanComplete(int transportType, ScanResult errorReason, int numDevices, String errorMessage) {

    // The scan result goes in as the ScanResult enum itself, a Serializable extra, under the
    // errnum key.
    Intent intent = new Intent("uk.co.galnorio.thermalib.dscncmplt")
      .putExtra("uk.co.galnorio.thermalib.dtrntyp", transportType)
      .putExtra("uk.co.galnorio.thermalib.dcount", numDevices)
      .putExtra("uk.co.galnorio.thermalib.dscnerrnum", errorReason)
      .putExtra("uk.co.galnorio.thermalib.dmsg", errorMessage);

    sendBroadcast2(intent);
  }

  private boolean sendBroadcast2(Intent intent) {

    // LocalBroadcastManager delivers only to receivers registered in this process; the return
    // value tells whether any receiver matched.
    return LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);
  }

  public String getVersionNumber() {

    return "2.0.1";
  }
}

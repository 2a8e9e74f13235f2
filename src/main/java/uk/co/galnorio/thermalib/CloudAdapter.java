/*
 * Singleton transport adapter that discovers devices through a cloud client and owns the worker
 * thread that cloud devices share. beginScan posts a discovery job onto a dedicated HandlerThread.
 * The job maps each returned entry to an existing or new CloudDevice, adds it, and reports the
 * scan result back on the main looper. Settings pushes are queued on that same worker handler as
 * SettingsUpdateTask jobs, and CloudDevice posts its polling task there through describeTransport,
 * so these cloud calls run one after another on one thread. After a successful scan while online,
 * adjustScanResults marks any registered device of this transport that was not found as
 * unregistered.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.List;

/**
 * Adapter class for WIFI communication
 */
class CloudAdapter extends TransportAdapter {

    /**
     * One client instance, handed to every CloudDevice through getCloudService, so all devices
     * share its state.
     */
    private CloudSoapClient cloudService;
    /**
     * Set before the job is posted and cleared in the job's finally block. isScanInProgress
     * therefore stays true from the call until the worker finishes, including when discovery
     * returns null or throws.
     */
    private boolean scanning = false;
    private final Handler workerHandler;
    private final Handler mainHandler;
    private ConnectivityManager connectivityManager;

    private CloudAdapter(Context context, Delegate delegate) {
        super(	context,
                2,
                "CloudAdapter",
                delegate);

        cloudService = new CloudSoapClient2();

        // Initialize a handler that will be used to post job.
        final HandlerThread thread = new HandlerThread("ThermaLib WiFi Device Handler ");
        // The thread must be started before its looper is taken for workerHandler below.
        thread.start();

        // Scan completion callbacks are posted here so the delegate hears them on the main thread.
        mainHandler = new Handler(context.getMainLooper());
        workerHandler = new Handler(thread.getLooper());

        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    void beginScan() {
        // If the client is not initialised, failure is reported at once on the calling thread and
        // nothing is posted.
        if (cloudService.isInitialised()) {
            scanning = true;
            workerHandler.post(
                new Runnable() {
                    @Override
                    public void run()
                    {
                        try {
                            // This runs on the worker thread. A null list adds nothing and posts
                            // no completion; the finally block still clears scanning.
                            List<CloudSoapClient.DeviceEntry> devices = cloudService.discoverDevices2();
                            if (devices != null) {
                                for (CloudSoapClient.DeviceEntry deviceEntry : devices) {
                                    // Reuses the device already known for this serial, so repeated
                                    // scans return the same object.
                                    Device device = getRealDevice2(deviceEntry);
                                    addDevice(device);
                                }
                                devices.size();
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //Inform scan complete
                                        reportScanComplete(ThermaLib.ScanResult.SUCCESS);
                                    }
                                });
                            }
                        } catch (CloudException ce) {
                            // Only CloudException is caught here; it logs the status code and
                            // reports FAILURE_UNSPECIFIED on the main thread.
                            Log.e("CloudAdapter", "Cloud Exception during scan for devices: status " + ce.getCode(), ce.getCause());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    //Inform scan failed
                                    reportScanComplete(ThermaLib.ScanResult.FAILURE_UNSPECIFIED);
                                }
                            });
                        }
                        finally {
                            scanning = false;
                        }
                    }
                }
            );
        } else {
            Log.e("Scan Error", "AppKey Not Initialized");
            reportScanComplete(ThermaLib.ScanResult.FAILURE_UNSPECIFIED);
        }
    }

    /**
     * CloudDevice schedules and cancels its fetchTask on this handler, so polls run on the same
     * thread as scans and settings pushes.
     */
    Handler describeTransport() {
        return workerHandler;
    }

    CloudSoapClient getCloudService() {
        return cloudService;
    }

    @Override
    protected boolean isScanInProgress() {
        return scanning;
    }

    @Override
    boolean isServiceConnected() {
        // True only when the client is initialised and an active network is connected or
        // connecting.
        return (cloudService.isInitialised() && isNetworkConnected());
    }

    boolean isNetworkConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, and that counts as
        // offline.
        return (info != null && info.isConnectedOrConnecting());
    }

    @Override
    boolean stopScan2(){ return false; }

    private static CloudAdapter instance;
    /**
     * Lazily created under the class lock. The context and delegate from the first call are kept,
     * and later arguments are ignored.
     */
    static synchronized CloudAdapter getInstance(Context context, Delegate delegate) {
        if (instance == null) {
            instance = new CloudAdapter(context, delegate);
        }
        return instance;
    }

    @Override
    Device createDevice(Context context, String address) {
        return new CloudDevice(context, address, this);
    }

    public Device getRealDevice2(CloudSoapClient.DeviceEntry deviceEntry) {
        // Looks up an existing device by serial number on transport 2 before creating one.
        CloudDevice fdev = (CloudDevice) ThermaLib.instance(getContext())
                .getDeviceWithAddressAndTransport(deviceEntry.getSerialNumber(), 2);

        if (fdev == null) {
            Log.d("CloudAdapter", "getRealDevice() creating device : " + deviceEntry.getSerialNumber());
            fdev = new CloudDevice(getContext(), deviceEntry.getSerialNumber(),
                    this);
            // New devices start as DISCONNECTED instead of the constructor's UNREGISTERED, and
            // take the name reported by the cloud.
            fdev.setConnectionState(Device.ConnectionState.DISCONNECTED, System.currentTimeMillis());
            fdev.setDeviceName(deviceEntry.getName());
        } else {
            Log.d("CloudAdapter", "getRealDevice() not creating device (already exists) : " + deviceEntry.getSerialNumber());
            // Only UNAVAILABLE is promoted to DISCONNECTED; other states, such as CONNECTED, are
            // left as they are.
            if (fdev.getConnectionState() == Device.ConnectionState.UNAVAILABLE) {
                fdev.setConnectionState(Device.ConnectionState.DISCONNECTED, System.currentTimeMillis());
            }
        }
        return fdev;
    }

    void requestRemoteSettingsUpdate2(Device device, DeviceInfo settings) {
        Log.d("CloudAdapter", String.format("requestRemoteSettingsUpdate(serialNumber=%s, (settings))", device.getSerialNumber()));

        // The task receives settings.getSnapshot() taken at call time, and the push itself runs
        // later on the worker thread.
        workerHandler.post(new SettingsUpdateTask(device, settings.getSnapshot()));
    }

    @Override
    protected void adjustScanResults(ThermaLib.ScanResult scanResult, List<Device> discoveredDevices) {
        // Failed scans, or scans made while offline, never mark devices, because an empty or
        // partial list would wrongly unregister them.
        if (scanResult == ThermaLib.ScanResult.SUCCESS && isServiceConnected()) {
            List<Device> registeredDevices = findDevicesOfTransport();
            for (Device registeredDevice : registeredDevices) {
                // contains compares with equals, so discovered devices must be the same or equal
                // objects as those registered.
                if (!discoveredDevices.contains(registeredDevice)) {
                    Log.e("CloudAdapter", String.format("%s: marking as unregistered because not found in device scan", registeredDevice.getSerialNumber()));
                    ((BaseDevice)registeredDevice).setConnectionState(Device.ConnectionState.UNREGISTERED, System.currentTimeMillis());
                }
            }
        }
    }

    private class SettingsUpdateTask implements Runnable {

        private final Device device;
        private final DeviceInfo settings;

        SettingsUpdateTask(Device device, DeviceInfo settings) {
            this.device = device;
            this.settings = settings;
        }

        @Override
        public void run() {
            // Holds the adapter's monitor for the duration of each push. A failed push is only
            // logged and is not retried.
            synchronized (CloudAdapter.this) {
                if (!cloudService.pushSettings(device, settings)) {
                    Log.e("CloudAdapter", "Error setting settings for device " + device.getIdentifier());
                }
            }
        }

    }
}

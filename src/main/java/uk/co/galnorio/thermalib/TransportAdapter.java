/*
 * Runs device scans for one transport type and keeps the devices found in the current scan.
 * startScan clears that list, checks that the service is connected and no scan is running, then
 * arms a timeout on a Handler before calling the subclass's beginScan. Each device passed to
 * addDevice is stored and reported to the delegate at once. A scan ends either through
 * notifyScanComplete, which cancels the timeout, or when the timeout fires and calls stopScan2.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** Performs scanning and device bookkeeping duties for the TransportType it is
 * charged with.
 **/
abstract class TransportAdapter {

    int getTransportType() {
        return transportType;
    }

    private final String transportName;

    private final Context context;
    private final int transportType;

    /**
     * Posted by startScan; it runs only if nothing cancels it before the timeout elapses.
     */
    private final Runnable scanTimeoutTask = new Runnable() {
        public void run() {
            onScanTimeout();
        }
    };
    /**
     * Set only while a timeout is pending; both the timeout path and notifyScanComplete reset it
     * to null.
     */
    private Handler scanHandler;

    private final Delegate delegate;
    /**
     * Devices from the current scan; cleared by each startScan and passed to the delegate on
     * completion.
     */
    private List<Device> devices;


    TransportAdapter(Context context, int transportType, String transportName, Delegate delegate) {
        this.context = context;
        this.transportName = transportName;
        this.delegate = delegate;
        this.transportType = transportType;

        devices = new ArrayList<Device>();
    }

    interface Delegate {
        void onDeviceFound(TransportAdapter transportAdapter, Device device);
        void onScanComplete(TransportAdapter trans, ThermaLib.ScanResult success, List<Device> devices);
        void onRemoteSettingsChange(TransportAdapter transportAdapter, Device device);
    }

    private String describeTransport() { return TransportUtils.transportName(getTransportType()); }

    void addDevice(Device device) {
        devices.add(device);
        // Here we report devices being discovered during a scan.
        getDelegate().onDeviceFound(this, device);
    }

    protected final Context getContext() { return context; }
    protected final Delegate getDelegate() { return delegate; }

    abstract boolean isServiceConnected();
    protected final String getTransportName() { return transportName; }
    protected abstract boolean isScanInProgress();

    /**
     * Filters the library-wide device list, not this adapter's scan list, down to devices whose
     * transport type matches this adapter's.
     */
    List<Device> findDevicesOfTransport() {

        int transportType = getTransportType();

        List<Device> wantDevices = new ArrayList <Device> ();
        List<Device> allDevices = ThermaLib.instance(getContext()).getDeviceList();

        for (Device device : allDevices) {
            if (device.getTransportType() == transportType) {
                wantDevices.add(device);
            }
        }
        return wantDevices;
    }

    private void onScanTimeout() {
        if (scanHandler != null) {
            // Clear the scan timeout task (if it exists), since it has fired now.
            scanHandler.removeCallbacks(scanTimeoutTask);
            scanHandler =  null;
        }

        // The boolean returned by the subclass is not used here.
        stopScan2();
    }

    abstract boolean stopScan2();

    void notifyScanComplete(ThermaLib.ScanResult success) {
        Log.d("TransportAdapter", "ScanCompleted: " + getTransportName() + ": " + success.getDesc());

        if (scanHandler != null) {
            // The scan has completed, so the pending timeout task is no longer needed.
            scanHandler.removeCallbacks(scanTimeoutTask);
            scanHandler = null;
        }

        // Runs before the delegate is told, so an override can change the list the delegate
        // receives.
        adjustScanResults(success, devices);

        delegate.onScanComplete(this, success, devices);
    }

    /**
     * The default only logs; the list may be null when called from the not-connected branch of
     * startScan.
     */
    protected void adjustScanResults(ThermaLib.ScanResult success, List<Device> neo) {
        ReadingSeriesImpl.logger.info("TransportAdapter", "No post-scan adjustments");
    }

    /**
     * Unlike notifyScanComplete, this neither cancels the timeout nor calls adjustScanResults.
     */
    final void reportScanComplete(ThermaLib.ScanResult success) {
        getDelegate().onScanComplete(this, success, devices);
    }

    abstract void beginScan();

    boolean startScan(int timeoutSeconds) {
        ReadingSeriesImpl.logger.info("TransportAdapter", "startScanForDevices: " + describeTransport());

        // Clearing first means a rejected request also empties the previous scan's results.
        devices.clear();

        if (!isServiceConnected()) {
            ReadingSeriesImpl.logger.error("TransportAdapter", String.format("Scan error, service (%s) not connected.", describeTransport()));
            // Notify that the requested scan cannot be peformed.
            adjustScanResults(ThermaLib.ScanResult.FAILURE_SERVICE_NOT_CONNECTED, null);
            // Both rejection branches give the delegate a null list and make startScan return
            // false.
            getDelegate().onScanComplete(this, ThermaLib.ScanResult.FAILURE_SERVICE_NOT_CONNECTED, null);
        }
        else if (isScanInProgress()) {
            ReadingSeriesImpl.logger.error("TransportAdapter", String.format("Scan error, Already scanning for service: %s", describeTransport()));
            // A scan for this transport type was already in progress; notify that
            // the requested scan cannot be peformed by this method call.
            getDelegate().onScanComplete(this, ThermaLib.ScanResult.FAILURE_SCAN_IN_PROGRESS, null);
        }
        else {
            ReadingSeriesImpl.logger.info("TransportAdapter", "Scan started for " + describeTransport());
            // Start the timeout task.
            scanHandler = new Handler();
            // The delay is in milliseconds, so a timeout of 10 seconds posts the task 10000 ms
            // later. The no-argument Handler binds to the calling thread's Looper, so startScan
            // needs a thread that has one.
            scanHandler.postDelayed(scanTimeoutTask, 1000 * timeoutSeconds);

            // The timeout is armed before beginScan, so a scan that completes immediately still
            // finds scanHandler set and cancels the task.
            beginScan();
            return true;
        }
        return false;
    }

    abstract Device createDevice(Context context, String identifier);
}

/*
 * Turns the library's local broadcasts back into client callback calls. CallbackRegistry registers
 * an instance for the prefixed action names. onReceive strips the prefix, looks up the device
 * named by the identifier extra through the ThermaLib instance, and passes that device, with the
 * extras each action carries, to the matching ClientCallbacks method. The description is used only
 * by toString.
 */
package uk.co.galnorio.thermalib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * One client's callbacks, registered by CallbackRegistry as a receiver of the library's local
 * broadcasts; each broadcast becomes the matching ClientCallbacks call on the main thread.
 */
class CallbackRegistration extends BroadcastReceiver {
    /**
     * Every action name and extra key carries this prefix. CallbackRegistry writes the same text
     * into its filter, so a change here must be made there too.
     */
    private static final String PREFIX = "uk.co.galnorio.thermalib.";

    private final ThermaLib.ClientCallbacks callbacks;
    private final String description;

    CallbackRegistration(ThermaLib.ClientCallbacks callbacks, String description) {
        this.callbacks = callbacks;
        this.description = description;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Removing the prefix leaves the short name the switch matches: the prefix followed by
        // dnew gives dnew. An action the switch does not name is ignored.
        String action = intent.getAction().substring(PREFIX.length());
        String identifier = intent.getStringExtra(PREFIX + "daddr");
        Device device = ThermaLib.instance(context).getDeviceWithIdentifier(identifier);
        // A broadcast without a time gets the time it is received.
        long timestamp = intent.getLongExtra(PREFIX + "tmstmp", System.currentTimeMillis());

        switch (action) {
            case "dscncmplt": {
                // A missing scan result reads as null and, like any result other than SUCCESS,
                // gives the code -1.
                ThermaLib.ScanResult result = (ThermaLib.ScanResult) intent.getSerializableExtra(PREFIX + "dscnerrnum");
                int resultCode = result == ThermaLib.ScanResult.SUCCESS ? 0 : -1;
                int count = intent.getIntExtra(PREFIX + "dcount", 0);
                // Both onScanComplete overloads are called for the same broadcast; the short one
                // gets only the code and the count.
                callbacks.onScanComplete(resultCode, count);
                callbacks.onScanComplete(resultCode, result, count, intent.getStringExtra(PREFIX + "dmsg"));
                break;
            }
            case "dnew":
                callbacks.onNewDevice(device, timestamp);
                break;
            case "dupd":
                callbacks.onDeviceUpdated(device, timestamp);
                break;
            case "dcnxchng":
                callbacks.onDeviceConnectionStateChanged(device, device.getConnectionState(), timestamp);
                break;
            case "dnot":
                callbacks.onDeviceNotificationReceived(device, intent.getIntExtra(PREFIX + "dnotid", 0),
                        intent.getByteArrayExtra(PREFIX + "dnotpyld"), timestamp);
                break;
            case "drdy":
                callbacks.onDeviceReady(device, timestamp);
                break;
            case "dbat":
                callbacks.onBatteryLevelReceived(device, intent.getIntExtra(PREFIX + "dbatlev", 0), timestamp);
                break;
            case "drssi":
                // When the broadcast carries no value, Integer.MIN_VALUE is passed.
                callbacks.onRssiUpdated(device, intent.getIntExtra(PREFIX + "drssival", Integer.MIN_VALUE));
                break;
            case "drfrcmplt":
                callbacks.onRefreshComplete(device, intent.getBooleanExtra(PREFIX + "usrref", false), timestamp);
                break;
            case "dmsg":
                callbacks.onMessage(device, intent.getStringExtra(PREFIX + "dmsgcontent"), timestamp);
                break;
            case "remotesc":
                callbacks.onRemoteSettingsReceived(device);
                break;
            case "unxdscn":
                callbacks.onUnexpectedDeviceDisconnection(device, timestamp);
                // As with the scan result, both overloads run. The longer one also gets the raw
                // identifier and the disconnection reason, which is null when the broadcast has
                // none.
                callbacks.onUnexpectedDeviceDisconnection(device, identifier,
                        (ThermaLib.ClientCallbacks.DeviceDisconnectionReason) intent.getSerializableExtra(PREFIX + "ddr"), timestamp);
                break;
            case "cacheup":
                // Only clients that also implement ClientCallbacks_ReadingHistory hear of cache
                // updates; for other clients this action does nothing. A missing sensor index
                // reads as 0.
                if (callbacks instanceof ThermaLib.ClientCallbacks_ReadingHistory) {
                    ((ThermaLib.ClientCallbacks_ReadingHistory) callbacks).onReadingCacheUpdated(
                            device.getSensor(intent.getIntExtra(PREFIX + "sensindex", 0)),
                            intent.getByteExtra(PREFIX + "uptype", (byte) 0), intent.getIntExtra(PREFIX + "upcount", 0));
                }
                break;
        }
    }

    @Override
    public String toString() {
        return "CallbackRegistration(" + description + ")";
    }
}

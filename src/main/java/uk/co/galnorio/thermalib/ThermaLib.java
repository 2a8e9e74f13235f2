package uk.co.galnorio.thermalib;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * * Manages association with particular Device objects, acting as a receptacle and context
 * for them. To acquire one of these for use, use the {@link #instance(Context)} method.
 * **/
public abstract class ThermaLib {
    /**
     * This is a public static and mutable flag, so it affects every instance.
     */
    public static boolean VERBOSE_BLE_LOGGING_ENABLED;

    // Registers a callback bundle; the returned handle allows for its
    // deregistration via deregisterCallbacks().
    abstract public Object registerCallbacks(ClientCallbacks callbacks, String prefLang);
    abstract public void deregisterCallbacks(Object callbacks);

    /**
     * Create a {@link Device} for a given object.
     * @param context The current application context.
     * @param identifier An identifier under the identifier space of the given transportType.
     * @param transportType A valid TransportType from {@link Device#getTransportType()}.
     * @return A {@link Device} subclass for the given transport type.
     */
    abstract public Device createDevice(Context context, String identifier, int transportType);

    abstract public List<Device> getDeviceList();

    /**
     * Initiates a search for devices managed by the ThermaLib instance.
     * @param transportTypes A set of types of transport to scan for.
     * @param timeoutSeconds A scan timeOut period in seconds.
     * @return true  if scan successfully requested.
     */
    abstract public boolean startScanForDevices(int transportTypes, int timeoutSeconds);

    /**
     * Deprecated: this device now has an identifier, various types of device information
     * should be pulled back from the device itself.
     * @param identifier
     * @return
     */
    @Deprecated
    abstract public Device getDeviceWithIdentifier(String identifier);

    /**
     * Deprecated: this should no longer be required, as the device instance itself is the
     *  thing that encapsulates aspects to do with its type of communication link.
     * @param identifier
     * @param transportType
     * @return
     */
    @Deprecated
    abstract public Device getDeviceWithAddressAndTransport(String identifier, int transportType);

    public static ThermaLib instance(Context context) {
        // Every call is delegated to ThermaLibImpl.getInstance.
        return ThermaLibImpl.getInstance(context);
    }

    interface ClientCallbacks_ReadingHistory {
        void onFullHistoryUpdated(Device device, Map<Sensor, Object> readings);

        void onReadingCacheUpdated(Sensor sensor, byte block, int pos);
    }

    /**
     * Classes implementing this receive callbacks from the thermalib on a
     * number of events which potentially occur in the course of library use.
     */
    public interface ClientCallbacks


    {
        /**
         * This two-int overload is kept beside the four-argument version, so implementations must
         * supply both.
         */
        @Deprecated
        void onScanComplete(int result_code, int arg2);

        void onScanComplete(int resultCode, ScanResult scanResult, int numScanResults, String msg);

        void onUnexpectedDeviceDisconnection(Device device, long timestamp);

        /*
        Extention of onUnexpectedDeviceDisconnection(), to include a string representing the cause
        of a device disconnection, and its device identifier.
         */
        enum DeviceDisconnectionReason { UNKNOWN("Unknown Reason"), USER("User Disconnection"), NO_INTERNET("No Internet"), NO_BLUETOOTH("No Bluetooth"), AUTHENTICATION_FAIL("Authentication Failed"), UNEXPECTED("Unexpected Disconnection"), SHUTDOWN("Device Shutdown" );
            /**
             * The description argument is not stored anywhere.
             */
            DeviceDisconnectionReason(String description) {};
        }
        /**
         * Carries the identifier separately from the device object.
         */
        void onUnexpectedDeviceDisconnection(Device device, String deviceIdentifier, DeviceDisconnectionReason deviceDisconnectionReason, long timestamp);

        void onDeviceConnectionStateChanged(Device device, Device.ConnectionState state, long timestamp);

        void onDeviceNotificationReceived(Device device, int notificationID, byte[] data, long timestamp);

        /*
         * A device status change has occured - this callback
         * allows the checking of the updated device operational status
         * by the client.
         */
        void onDeviceUpdated(Device device, long timestamp);

        void onNewDevice(Device device, long timestamp);

        void onDeviceReady(Device device, long timestamp);

        void onRefreshComplete(Device device, boolean success, long timestamp);

        void onDeviceDeleted(String identifier, int transportType);

        void onBatteryLevelReceived(Device device, int percentage, long timestampMS);

        void onMessage(Device device, String message, long timeStamp);

        void onDeviceAccessRequestComplete (Device unregisteredDevice, boolean success, String errMsg);
        void onDeviceRevokeRequestComplete (Device registeredDevice, boolean success, String errMsg);

        /**
         * Reported when remote settings have been read in.
         */
        void onRemoteSettingsReceived(Device device);

        void onRequestServiceComplete(int requestType, boolean success, String jobId, String errors);

        void onRssiUpdated(Device d, int rssi);
    }

    /*
     * A simpler 'ClientCallbacks' implementation,  allowing for more succinct
     * development.
     */
    public static class ClientCallbacksBase implements ClientCallbacks {
        @Override
        public void onScanComplete(int resultCode, int numScanResults) {}

        @Override
        public void onScanComplete(int resultCode, ScanResult scanResult, int numScanResults, String msg) {}

        @Override
        public void onUnexpectedDeviceDisconnection(Device device, long timestamp) { }

        @Override
        public void onUnexpectedDeviceDisconnection(Device device, String deviceIdentifier, DeviceDisconnectionReason deviceDisconnectionReason, long timestamp) {}

        @Override
        public void onDeviceConnectionStateChanged(Device device, Device.ConnectionState state, long timestamp) {}

        @Override
        public void onDeviceNotificationReceived(Device device, int notificationID, byte[] data, long timestamp) {}

        @Override
        public void onDeviceUpdated(Device device, long timestamp) {}

        @Override
        public void onNewDevice(Device device, long timestamp) {}

        @Override
        public void onDeviceReady(Device device, long timestamp) {}

        @Override
        public void onRefreshComplete(Device device, boolean success, long timestamp) {}

        @Override
        public void onDeviceDeleted(String identifier, int transportType) {}

        @Override
        public void onBatteryLevelReceived(Device device, int percentage, long timestampMS) {}

        @Override
        public void onMessage(Device device, String message, long timeStamp) { }

        @Override
        public void onDeviceAccessRequestComplete (Device unregisteredDevice, boolean success, String errMsg) { }
        @Override
        public void onDeviceRevokeRequestComplete (Device registeredDevice, boolean success, String errMsg) { }


        @Override
        public void onRemoteSettingsReceived(Device device) { }

        @Override
        public void onRequestServiceComplete(int requestType, boolean success, String jobId, String errors) { }

        @Override
        public void onRssiUpdated(Device d, int rssi) { }
    }


    public enum ScanResult
    {
        /**
         * These are the result codes given to scan-complete callbacks, and getDesc returns the
         * text meant for logs.
         */
        FAILURE_UNSPECIFIED                     ("unspecified scan failure"),
        SUCCESS                                 ("success"),

        FAILURE_SERVICE_NOT_CONNECTED           ("service not connected"),
        FAILURE_DEVICE_TYPE_NOT_SUPPORTED       ("device type not supported"),
        FAILURE_SCAN_IN_PROGRESS                ("scan already in progress"),

        FAILURE_AUTHORIZATION                   ("authorization failure");

        private final String description;
        public String getDesc() {
            return description;
        }

        ScanResult(String description) { this.description = description; }
    }


}

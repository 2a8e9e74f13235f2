/*
 * Wraps one Bluetooth LE thermometer as a device: it opens a GATT connection, retries a dropped
 * connect a limited number of times, and turns GATT callbacks into connection-state, battery,
 * reading, RSSI and notification broadcasts. After connecting, service discovery lets the base
 * protocol bind its characteristics, and the notifiable ones are read. A read whose upgrade check
 * yields a new protocol type installs the sensor protocol, queues reads of its characteristics and
 * then queues finishInitialisation behind them. Characteristic reads go through a command queue,
 * and each read or write completion callback advances it with submitNext. The characteristic sets
 * are filled by findCharacteristic and emptied whenever the gatt is closed or the protocol reset.
 */
package uk.co.galnorio.thermalib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import uk.co.galnorio.thermalib.ble.ScanRecord;
import uk.co.galnorio.thermalib.util.CommandQueue;

/**
 * Holds at most one GATT handle at a time; connectGatt and closeGatt replace or drop it, and the
 * platform's callbacks arrive through one shared handler. The lint suppression covers the
 * String.format calls, which build log text without an explicit locale.
 */
@SuppressLint("DefaultLocale")
class BleDevice extends BaseDevice {
    private static final String LOG_TAG = "BLEDevice";
    /**
     * Descriptor UUID that onDescriptorWrite matches before it checks the descriptor bits and
     * turns on local notification delivery for that descriptor's characteristic.
     */
    private static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Static, so once an adapter is found it is cached and shared by all instances;
     * isBluetoothAvailable fills it lazily from whatever context it is given.
     */
    private static BluetoothAdapter bluetoothAdapter;
    private final BluetoothDevice bluetoothDevice;
    private final BluetoothGattCallback gattCallback;
    private BluetoothGatt gatt;
    /**
     * Last newState reported to onConnectionStateChange. requestConnection uses it to skip
     * connecting while a connection is in progress or up; it starts as disconnected so the first
     * request connects.
     */
    private int gattStatus = BluetoothGatt.STATE_DISCONNECTED;
    private GattCommandQueue commandQueue;
    /**
     * Gate for outward broadcasts: updates and device notifications are suppressed until
     * finishInitialisation sets it, and every new connection clears it again.
     */
    private boolean clientNotificationsOn = false;
    /**
     * Read only by refresh, whose completion broadcast passes its negation.
     */
    private boolean paused;
    /**
     * Set by a type 2 device notification. The next disconnect is then reported as a shutdown
     * rather than a communication issue, and the flag is cleared.
     */
    private boolean shutdownRequested;
    /**
     * Retries left and start time of the current connection request. requestConnection sets 2 and
     * the current time, and resolveDisconnectState spends a retry only within 5000 ms of that
     * start. For example, a drop 3 s after the request reconnects with 1 retry left; a drop at 6 s
     * reports a disconnection.
     */
    private int connectRetries = 0;
    private long connectStartTime = 0;

    /**
     * Both protocol slots start on the same null protocol, so calls made before any protocol is
     * chosen go to it. setProtocolType later replaces one slot or the other.
     */
    private NullProtocol defaultProtocol = new NullProtocol();
    private BLEProtocolDelegate.BaseBinder baseProtocol = defaultProtocol;
    private BLEProtocolDelegate.ProtocolBinder protocol = defaultProtocol;
    /**
     * Definitions and display names registered through addCharacteristicInfos; here they serve
     * only to label characteristics and descriptors in log descriptions.
     */
    private Set<CharacteristicDef> characteristicInfos = new HashSet<>();
    private HashMap<UUID, String> characteristicNames = new HashMap<>();
    /**
     * Handles found by findCharacteristic, sorted by their definition flags; one handle can sit in
     * several sets. They belong to the current gatt, so they are cleared along with it.
     */
    private Set<BluetoothGattCharacteristic> allCharacteristics = new HashSet<>();
    private Set<BluetoothGattCharacteristic> notifiableCharacteristics = new HashSet<>();
    private Set<BluetoothGattCharacteristic> readableCharacteristics = new HashSet<>();
    private Set<BluetoothGattCharacteristic> descriptorCharacteristics = new HashSet<>();
    private Set<BluetoothGattCharacteristic> readingCharacteristics = new HashSet<>();
    /**
     * Stays -1 until resetProtocol sets 0 on connection. handleProtocolChange compares against it,
     * so the same type is not applied twice.
     */
    private int protocolType = -1;
    /**
     * Lists the five sets so clearCharacteristicSets can empty them in one loop. A set added above
     * must also be added here, or its contents will survive a reconnect.
     */
    private Collection<?>[] characteristicSets = new Collection<?>[]{
            allCharacteristics,
            notifiableCharacteristics,
            readableCharacteristics,
            descriptorCharacteristics,
            readingCharacteristics,
    };

    /**
     * The initial state is UNAVAILABLE when no enabled adapter exists at construction, otherwise
     * DISCONNECTED.
     */
    BleDevice(
            Context context,
            BluetoothDevice device,
            ScanRecord record) {
        super(
                context,
                device.getAddress(),
                1,
                isBluetoothAvailable(context) ? ConnectionState.DISCONNECTED : ConnectionState.UNAVAILABLE);
        bluetoothDevice = device;
        // One callback object serves every gatt this device opens, so events from an earlier
        // connection reach the same handler.
        gattCallback = new GattCallbackHandler();
    }

    /**
     * Queries the system BluetoothManager only while no adapter is cached, then reports whether
     * the adapter exists and is enabled. With no Bluetooth service it returns false and looks
     * again on the next call.
     */
    private static boolean isBluetoothAvailable(Context context) {
        if (bluetoothAdapter == null) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = manager == null ? null : manager.getAdapter();
        }
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    private void clearCharacteristicSets() {
        for (Collection<?> cs : characteristicSets) {
            cs.clear();
        }
    }

    /**
     * Decides what a GATT disconnect means. While still CONNECTING, with retries left and within
     * 5000 ms of the request, it opens a new gatt and returns the state connectGatt set. Otherwise
     * it broadcasts one reason, checked in order (shutdown requested, Bluetooth still on,
     * Bluetooth off), and then closes the gatt.
     */
    private ConnectionState resolveDisconnectState() {
        ConnectionState state = getConnectionState();
        if ((state == ConnectionState.CONNECTING)
                && (connectRetries > 0)
                && (System.currentTimeMillis() - connectStartTime < 5000)) {
            connectRetries--;
            // connectGatt closes the old gatt first and sets the state itself. The returned state
            // matches, so the caller's setConnectionState keeps that value.
            connectGatt();
            state = getConnectionState();
            Log.i(LOG_TAG, String.format("Retrying connection to device: %s", getDeviceName()));
        } else {
            // A pending shutdown takes precedence over the Bluetooth check, and the flag is
            // cleared so later drops are reported normally.
            if (shutdownRequested) {
                state = ConnectionState.DISCONNECTED;
                broadcastDisconnection(
                        "Device Shutdown",
                        ThermaLib.ClientCallbacks.DeviceDisconnectionReason.SHUTDOWN);
                shutdownRequested = false;
                Log.i(LOG_TAG, String.format("Device Shutdown: %s", getDeviceName()));
            } else if (isBluetoothEnabled()) {
                state = ConnectionState.DISCONNECTED;
                broadcastDisconnection(
                        "Communication issue",
                        ThermaLib.ClientCallbacks.DeviceDisconnectionReason.UNKNOWN);
                Log.i(LOG_TAG, String.format("Communication issue: %s", getDeviceName()));
            } else {
                state = ConnectionState.UNAVAILABLE;
                broadcastDisconnection(
                        "Bluetooth disabled.",
                        ThermaLib.ClientCallbacks.DeviceDisconnectionReason.NO_BLUETOOTH);
                Log.i(LOG_TAG, String.format("Bluetooth disabled: %s", getDeviceName()));
            }
            // Closing also clears the characteristic sets, so no handle bound to the dropped gatt
            // remains.
            closeGatt();
        }
        return state;
    }

    /**
     * Used when the upgrade check returns -2. The gatt is closed and the sets are cleared before
     * UNSUPPORTED is published.
     */
    private void handleUnsupported() {
        closeGatt();
        setConnectionState(ConnectionState.UNSUPPORTED, System.currentTimeMillis());
    }

    /**
     * Runs on each new connection. Setting type 0 builds a fresh DeviceInfoProtocol while the
     * sensor protocol object stays as it was; because protocolType becomes 0, any sensor type read
     * later differs from it and is applied again.
     */
    private void resetProtocol() {
        clearCharacteristicSets();
        setProtocolType(0);

    }

    /**
     * Drops commands queued under the previous connection state; before the first connectGatt
     * there is no queue, so this does nothing.
     */
    private void resetCommandQueue() {
        if (commandQueue != null) {
            commandQueue.reset();
        }
    }

    /**
     * Always closes the current gatt before opening another, so only one is held. autoConnect is
     * false, which asks for a direct connection instead of a background auto-connect. A new
     * command queue is bound to each new gatt.
     */
    private void connectGatt() {
        closeGatt();
        if (isBluetoothEnabled()) {
            TransportUtils.logTiming(this, "New Gatt");
            gatt = bluetoothDevice.connectGatt(getContext(), false, gattCallback);
            commandQueue = new GattCommandQueue(gatt, this);
            setConnectionState(ConnectionState.CONNECTING, System.currentTimeMillis());
        } else {
            Log.d(LOG_TAG, "Bluetooth not enabled so NOT connecting " + getDeviceName());
            setConnectionState(ConnectionState.UNAVAILABLE, System.currentTimeMillis());
        }
    }

    /**
     * Clears the sets first because their handles belong to this gatt. The command queue is left
     * in place.
     */
    private void closeGatt() {
        clearCharacteristicSets();
        if (gatt != null) {
            gatt.close();
        }
        gatt = null;
    }

    /**
     * Enables local delivery of value changes to onCharacteristicChanged; it writes no descriptor
     * itself and relies on gatt being set.
     */
    private void enableNotifications(BluetoothGattCharacteristic c) {
        gatt.setCharacteristicNotification(c, true);
    }

    /**
     * Receives the platform's GATT events for this device. Each read and write completion calls
     * submitNext so the queue can send its next command; a completion path that skipped it would
     * leave later commands waiting.
     */
    private class GattCallbackHandler extends BluetoothGattCallback {

        private void logCharacteristicChanged(BluetoothGattCharacteristic c) {
            if (ThermaLib.VERBOSE_BLE_LOGGING_ENABLED)
                Log.d(LOG_TAG, String.format(
                        "Characteristic changed for %s",
                        describeCharacteristic(c)));
        }

        /**
         * Logs failures at error level and successes at debug level, both only when verbose BLE
         * logging is on.
         */
        private void logCharacteristicResult(
                String step,
                BluetoothGattCharacteristic c,
                int status) {
            if (ThermaLib.VERBOSE_BLE_LOGGING_ENABLED) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e(LOG_TAG, String.format(
                            "Characteristic %s failed for %s: code %d",
                            step,
                            describeCharacteristic(c),
                            status)
                    );
                } else {
                    Log.d(LOG_TAG, String.format(
                            "Characteristic %s succeeded for %s",
                            step,
                            describeCharacteristic(c))
                    );
                }
            }
        }

        private void logDescriptorResult(
                String step,
                BluetoothGattDescriptor d,
                int status) {
            if (ThermaLib.VERBOSE_BLE_LOGGING_ENABLED) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e(LOG_TAG, String.format(
                            "Descriptor %s failed for %s: code %d",
                            step,
                            describeDescriptor(d),
                            status)
                    );
                } else {
                    Log.d(LOG_TAG, String.format(
                            "Descriptor %s succeeded for %s",
                            step,
                            describeDescriptor(d))
                    );
                }
            }
        }

        /**
         * Applies a reported protocol type only when it differs from the current one. It installs
         * the sensor protocol, binds its characteristics to this gatt, and queues reads of those
         * that are notifiable. It then queues finishInitialisation behind those reads.
         */
        private void handleProtocolChange(BluetoothGatt gatt, int newProtocolType) {

            if (newProtocolType != getProtocolType()) {
                setProtocolType(newProtocolType);
                applyGattCharacteristics(gatt);
                Collection<BluetoothGattCharacteristic> characteristics =
                        ((BLEProtocolDelegate) protocol).getCharacteristics();
                TransportUtils.logTiming(BleDevice.this, "Read protocol characteristics");
                readCharacteristics(characteristics);
                commandQueue.submit(new CommandQueue.SyncCommand() {
                    @Override
                    public boolean execute() {
                        finishInitialisation();
                        return true;
                    }

                    @Override
                    public void reportStatus(CommandQueue.Status status) {
                    }
                });
            }
        }

        /**
         * Splits incoming values. Device notification characteristics are broadcast only once
         * client notifications are on. Any other characteristic is either the base protocol's
         * battery characteristic or a reading, which is passed to each sensor the protocol links
         * it to; both cases end with one update broadcast.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            logCharacteristicChanged(c);
            if (isNotificationCharacteristic(c)) {
                if (clientNotificationsOn) {
                    int notificationType = getNotificationType(c);
                    broadcastNotification(
                            notificationType,
                            getNotificationData(c),
                            System.currentTimeMillis());
                    // type 3 triggers a refresh, type 2 marks the device as shutting down
                    if (notificationType == 3) {
                        refresh();
                    }
                    if (notificationType == 2) {
                        // The flag only takes effect at the next disconnect, inside
                        // resolveDisconnectState.
                        shutdownRequested = true;
                    }
                }
            } else {
                // One timestamp is shared by the battery or sensor update and the broadcastUpdate
                // that follows, so the two match.
                long timestamp = System.currentTimeMillis();
                if (baseProtocol.isBatteryNotificationCharacteristic(c)) {
                    broadcastBattery(getBatteryLevel(), timestamp);
                } else {
                    for (Sensor sensor : getSensors()) {
                        if (protocol.isReadingCharacteristicForSensor(c, sensor.getIndex())) {
                            ((DeviceSensor) sensor).onReadingUpdate(timestamp);
                        }
                    }
                }
                // broadcastUpdate is itself gated on clientNotificationsOn, so changes that arrive
                // during initialisation are not broadcast.
                broadcastUpdate(timestamp);
            }
        }

        /**
         * Advances the queue before acting on the value, then asks the base protocol whether this
         * read decides the protocol. Any value other than -2 or -1 is taken as a protocol type.
         * For example, reading 4 on a freshly connected device (type 0) installs
         * DualSensorProtocolB and queues its reads.
         */
        @Override
        public void onCharacteristicRead(
                BluetoothGatt gatt,
                BluetoothGattCharacteristic c,
                int status) {
            logCharacteristicResult("read", c, status);
            // Runs whatever the read status, and the value is still passed to the upgrade check.
            commandQueue.submitNext();
            int newProtocolType = getUpgradeState(c);
            // -2: device not supported, -1: no protocol decision yet
            switch (newProtocolType) {
                case -2:
                    handleUnsupported();
                    break;
                case -1:
                    break;
                default:
                    handleProtocolChange(gatt, newProtocolType);
                    // The update is broadcast even when the type was unchanged, subject to the
                    // clientNotificationsOn gate.
                    broadcastUpdate(System.currentTimeMillis());
                    break;
            }
        }

        @Override
        public void onCharacteristicWrite(
                BluetoothGatt gatt,
                BluetoothGattCharacteristic c,
                int status) {
            logCharacteristicResult("write", c, status);
            commandQueue.submitNext();
        }

        /**
         * Records the raw state for requestConnection, resets the command queue on every change,
         * and maps the platform state to a ConnectionState. A failed status is only logged; the
         * mapping uses newState alone. Any state other than CONNECTED clears ready before the
         * state is published.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            gattStatus = newState;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(LOG_TAG,
                        String.format(
                                "Connection to device '%s' (Address: %s) failed",
                                getDeviceName(),
                                getIdentifier()));
            }
            resetCommandQueue();
            Log.d(LOG_TAG, "BLE STATE : " + newState);
            ConnectionState state;
            switch (newState) {
                case BluetoothGatt.STATE_CONNECTED:
                    TransportUtils.logTiming(BleDevice.this, "BLE State -> connected - reset and start service discovery");
                    // The protocol is reset and client notifications are switched off before
                    // discovery, so broadcasts stay quiet until finishInitialisation turns them
                    // back on.
                    resetProtocol();
                    state = ConnectionState.CONNECTED;
                    setClientNotifications(false);
                    gatt.discoverServices();
                    break;
                case BluetoothGatt.STATE_CONNECTING:
                    TransportUtils.logTiming(BleDevice.this, "BLE State -> connecting");
                    state = ConnectionState.CONNECTING;
                    break;
                case BluetoothGatt.STATE_DISCONNECTING:
                    TransportUtils.logTiming(BleDevice.this, "BLE State -> disconnecting");
                    state = ConnectionState.DISCONNECTING;
                    break;
                case BluetoothGatt.STATE_DISCONNECTED:
                    TransportUtils.logTiming(BleDevice.this, "BLE State -> disconnected");
                    // May start a retry, in which case the returned state is the CONNECTING that
                    // connectGatt already set.
                    state = resolveDisconnectState();
                    break;
                default:
                    TransportUtils.logTiming(BleDevice.this, "BLE State -> unknown");
                    state = ConnectionState.UNKNOWN;
                    break;
            }
            if (state != ConnectionState.CONNECTED) {
                setReady(false);
            }
            // For CONNECTED this publishes the state before discovery finishes, and
            // onServicesDiscovered publishes it again.
            setConnectionState(state, System.currentTimeMillis());
        }

        @Override
        public void onDescriptorRead(
                BluetoothGatt gatt,
                BluetoothGattDescriptor descriptor,
                int status) {
            logDescriptorResult("read", descriptor, status);
            commandQueue.submitNext();
        }

        /**
         * After a successful write to the matched descriptor, local notifications are enabled only
         * if the descriptor's bits agree with the characteristic's set membership, as
         * checkDescriptorStates defines.
         */
        @Override
        public void onDescriptorWrite(
                BluetoothGatt gatt,
                BluetoothGattDescriptor descriptor,
                int status) {
            logDescriptorResult("write", descriptor, status);
            commandQueue.submitNext();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (descriptor.getUuid().equals(clientConfigUuid)
                        && checkDescriptorStates(descriptor)) {
                    enableNotifications(descriptor.getCharacteristic());
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status) {
            // A failed RSSI read stores and broadcasts Integer.MIN_VALUE in place of the reported
            // value.
            int nowRssi = (status == BluetoothGatt.GATT_SUCCESS) ? rssi : Integer.MIN_VALUE;
            setRssi(nowRssi);
            broadcastRssi(nowRssi, System.currentTimeMillis());
        }

        private void scanDescriptors(List<BluetoothGattService> services) {
            for (BluetoothGattService svc : services) {
                List<BluetoothGattCharacteristic> chars = svc.getCharacteristics();
                for (BluetoothGattCharacteristic c : chars) {
                    List<BluetoothGattDescriptor> desc = c.getDescriptors();
                    for (BluetoothGattDescriptor d : desc) {
                    }
                }
            }

        }

        /**
         * Does not check the discovery status. It binds the base protocol's characteristics to the
         * discovered services, publishes CONNECTED, then queues reads of the notifiable
         * characteristics, whose read callbacks drive protocol selection.
         */
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            TransportUtils.logTiming(BleDevice.this, "Service discovery complete");
            List<BluetoothGattService> services = gatt.getServices();
            scanDescriptors(services);
            setBaseCharacteristics(gatt);
            setConnectionState(ConnectionState.CONNECTED, System.currentTimeMillis());
            startInitialRead();
        }


    }

    /**
     * Returns the live set rather than a copy, so callers see it change as characteristics are
     * found and cleared.
     */
    Set<BluetoothGattCharacteristic> getNotifiableCharacteristics() {
        return notifiableCharacteristics;
    }

    @Override
    public int getBatteryLevel() {
        return baseProtocol.getBatteryLevel();
    }

    @Override
    public final String getDeviceName() {
        return bluetoothDevice.getName();
    }

    /**
     * The generic type is ignored: one display unit, held by the sensor protocol, applies to every
     * sensor.
     */
    @Override
    public Device.Unit getDisplayedUnitForGenericSensorType(Sensor.GenericType genericType) {
        return protocol.getTemperatureDisplayUnit();
    }

    @Override
    public int getMaxSensorCount() {
        return protocol.getMaxSensorCount();
    }

    @Override
    public String getModelNumber() {
        return baseProtocol.getModelNumber();
    }

    @Override
    public String getSerialNumber() {
        return baseProtocol.getSerialNumber();
    }

    int getProtocolType() {
        return protocolType;
    }

    /**
     * Queues one read per notifiable characteristic; because the set is a HashSet, the order of
     * the reads is not fixed.
     */
    void readNotifiableCharacteristics() {
        for (BluetoothGattCharacteristic c : getNotifiableCharacteristics()) {
            readCharacteristic(c);
        }
    }

    /**
     * Queues reads of all notifiable characteristics, then a command that broadcasts refresh
     * completion, so the completion sits behind those reads in the queue. It requires connectGatt
     * to have created a command queue.
     */
    public void refresh() {
        readNotifiableCharacteristics();
        commandQueue.submit(
                new CommandQueue.SyncCommand() {
                    @Override
                    public boolean execute() {
                        broadcastRefreshComplete(!paused);
                        return true;
                    }

                    @Override
                    public void reportStatus(CommandQueue.Status status) {
                    }
                });
    }

    private void readCharacteristic(BluetoothGattCharacteristic c) {
        commandQueue.readCharacteristic(c);
    }

    Set<BluetoothGattCharacteristic> getReadingCharacteristics() {
        return readingCharacteristics;
    }

    int getNotificationType(BluetoothGattCharacteristic c) {
        return protocol.getDeviceNotificationType(c);
    }

    byte[] getNotificationData(BluetoothGattCharacteristic c) {
        return protocol.getDeviceNotificationData(c);
    }

    /**
     * Runs after discovery and base binding, before any sensor protocol has been chosen.
     */
    void startInitialRead() {
        TransportUtils.logTiming(this, "Start initial characteristic read");
        readNotifiableCharacteristics();
    }

    /**
     * Turns client notifications on before setReady and the update, so that final broadcastUpdate
     * passes the gate. If there is no gatt, or either protocol's required services are missing, it
     * broadcasts unsupported instead and the device stays not ready.
     */
    private void finishInitialisation() {
        TransportUtils.logTiming(this, "Start final initialisation");
        if (hasRequiredServices()) {
            setClientNotifications(true);
            trimSensors();
            setReady(true);
            TransportUtils.logTiming(this, "Ready");
            broadcastUpdate(System.currentTimeMillis());
        } else {
            broadcastUnsupported(
                    getContext().getString(R.string.device_not_compatible),
                    System.currentTimeMillis());
        }
    }

    private void setClientNotifications(boolean state) {
        clientNotificationsOn = state;
        TransportUtils.logTiming(this, clientNotificationsOn ? "Client Notifications ON" : "Client Notifications OFF");
    }

    /**
     * Connects only when there is no gatt, or when the last reported state is neither connecting
     * nor connected, so repeated calls during a connect are ignored. Each real request restores 2
     * retries and restarts the 5000 ms window.
     */
    @Override
    public void requestConnection() {
        if (bluetoothDevice == null) throw new IllegalStateException("BLEDevice: bad call to requestConnection");
        TransportUtils.logTiming(this, "Connection requested");
        boolean reallyConnect = gatt == null
                || (gattStatus != BluetoothGatt.STATE_CONNECTING && gattStatus != BluetoothGatt.STATE_CONNECTED);
        if (reallyConnect) {
            connectRetries = 2;
            connectStartTime = System.currentTimeMillis();
            connectGatt();
        }
    }

    /**
     * Closes the gatt directly instead of requesting a disconnect first, and publishes
     * DISCONNECTED even when there was no gatt.
     */
    @Override
    public void requestDisconnection() {
        if (gatt == null) {
            Log.d(LOG_TAG, "Ignoring disconnection request: not connected");
        } else {
            if (gatt != null) {
                TransportUtils.logTiming(this, "Disconnection requested");
                closeGatt();
            }
        }
        setConnectionState(ConnectionState.DISCONNECTED, System.currentTimeMillis());
    }

    @Override
    public void setDisplayedUnitForGenericSensorType(
            Sensor.GenericType genericType,
            Unit displayedUnit) {
        // One unit is set for all sensors, whatever generic type is passed.
        protocol.setTemperatureDisplayUnit(displayedUnit);
    }

    @Override
    public String toString() {
        return "BLEDevice{" +
                "mName='" + getDeviceName() + '\'' +
                ", mAddress='" + getIdentifier() + '\'' +
                ", mConnectionState=" + TransportUtils.toStringOrNull(getConnectionState()) +
                ", mBatteryLevel=" + getBatteryLevel() +
                ", mRSSI=" + getRssi() +
                ", mSensorList=" + getSensors().toString() +
                ", mBluetoothDevice=" + TransportUtils.toStringOrNull(bluetoothDevice) +
                ", mGattCallback=" + TransportUtils.toStringOrNull(gattCallback) +
                ", mGatt=" + TransportUtils.toStringOrNull(gatt) +
                '}';
    }

    /**
     * Linear search that requires both the service UUID and the characteristic UUID to match. It
     * returns the first match or null; the HashSet gives no defined order if duplicates exist.
     */
    private CharacteristicDef findCharacteristicInfo(BluetoothGattCharacteristic c) {
        CharacteristicDef result = null;
        for (CharacteristicDef ci : characteristicInfos) {
            if (ci.getServiceUuid().equals(c.getService().getUuid())
                    && ci.getCharacteristicUuid().equals(c.getUuid())) {
                result = ci;
                break;
            }
        }
        return result;
    }

    /**
     * Builds a label from the service, characteristic and descriptor UUIDs, followed by their
     * names and the characteristic instance id. Any unregistered name shows as unknown, and
     * service and descriptor names are looked up in the same map.
     */
    String describeDescriptor(BluetoothGattDescriptor d) {
        UUID descriptorUuid = d.getUuid();
        BluetoothGattCharacteristic c = d.getCharacteristic();
        UUID cUuid = c.getUuid();
        int cIid = c.getInstanceId();
        BluetoothGattService s = c.getService();
        UUID sUuid = s.getUuid();
        String dName = getCharacteristicName(descriptorUuid);
        String sName = getCharacteristicName(sUuid);
        CharacteristicDef ci = findCharacteristicInfo(c);
        String cName = ci != null ? ci.getName() : "unknown";
        return String.format(
                "%s:%s:%s (%s:%s[%d]:%s)",
                sUuid.toString(),
                cUuid.toString(),
                descriptorUuid.toString(),
                sName, cName, cIid, dName);
    }

    /**
     * Shows the current value twice, as a byte list and as text decoded with the platform default
     * charset. A null value prints as a dash in both places.
     */
    String describeCharacteristic(BluetoothGattCharacteristic c) {
        UUID uuid = c.getUuid();
        BluetoothGattService svc = c.getService();
        UUID svcUuid = svc.getUuid();
        String svcName = getCharacteristicName(svcUuid);
        byte[] cValue = c.getValue();
        String valuePrint = cValue != null ? Arrays.toString(cValue) : "-";
        String valueString = cValue != null ? new String(cValue) : "-";
        CharacteristicDef ci = findCharacteristicInfo(c);
        String name = ci != null ? ci.getName() : "unknown";
        return String.format(
                "%s:%s (%s:%s) value %s/%s",
                svcUuid.toString(),
                uuid.toString(),
                svcName, name, valuePrint, valueString);
    }

    /**
     * The result is read by onCharacteristicRead as unsupported, undecided or a protocol type.
     */
    int getUpgradeState(BluetoothGattCharacteristic c) {
        return baseProtocol.checkUpgrade(c);
    }

    BLEAsyncIO getCommandQueue() {
        return commandQueue;
    }

    /**
     * Types 2 and 3 share one class. An unmapped value leaves both protocols unchanged and writes
     * protocolType back to its current value; for example, 7 changes nothing.
     */
    void setProtocolType(int protocolType) {
        // type 0 selects the base protocol, the others select the sensor protocol
        switch (protocolType) {
            case 0:
                baseProtocol = new DeviceInfoProtocol(this);
                break;
            case 1:
                protocol = new SingleSensorRemoteProtocol(this);
                break;
            case 2:
            case 3:
                protocol = new DualSensorProtocolA(this);
                break;
            case 4:
                protocol = new DualSensorProtocolB(this);
                break;
            default:
                protocolType = this.protocolType;
                break;
        }
        this.protocolType = protocolType;
    }

    Set<BluetoothGattCharacteristic> getDescriptorCharacteristics() {
        return descriptorCharacteristics;
    }

    /**
     * Merges into the existing registrations: duplicate definitions collapse under the set's
     * equality, and a repeated UUID takes the newer name.
     */
    void addCharacteristicInfos(
            List<CharacteristicDef> characteristicInfos,
            Map<UUID, String> characteristicNames) {
        for (CharacteristicDef info : characteristicInfos) {
            this.characteristicInfos.add(info);
        }
        for (Map.Entry<UUID, String> e : characteristicNames.entrySet()) {
            this.characteristicNames.put(e.getKey(), e.getValue());
        }
    }

    boolean isNotificationCharacteristic(BluetoothGattCharacteristic c) {
        return protocol.isDeviceNotificationCharacteristic(c);
    }

    private String getCharacteristicName(UUID uuid) {
        String name = characteristicNames.get(uuid);
        return (name == null) ? "unknown" : name;
    }

    /**
     * Looks up the service by UUID, takes the first characteristic in it with the matching UUID,
     * and files the handle into each set whose flag the definition carries. A missing gatt,
     * service or characteristic returns null and adds nothing. Each flag is tested on its own, so
     * one handle can be both notifiable and readable.
     */
    protected BluetoothGattCharacteristic findCharacteristic(
            BluetoothGatt myGatt,
            CharacteristicDef characteristicInfo) {
        BluetoothGattCharacteristic characteristic = null;
        if (myGatt != null) {
            BluetoothGattService service = myGatt.getService(characteristicInfo.getServiceUuid());
            if (service != null) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    UUID target = characteristicInfo.getCharacteristicUuid();
                    UUID source = c.getUuid();
                    if (characteristicInfo.getCharacteristicUuid().equals(c.getUuid())) {
                        characteristic = c;
                        break;
                    }
                }
            }
        }
        if (characteristic != null) {
            allCharacteristics.add(characteristic);
            int flags = characteristicInfo.getFlags();
            if ((flags & CharacteristicDef.FLAG_NOTIFIABLE) != 0) {
                notifiableCharacteristics.add(characteristic);
            }
            if ((flags & CharacteristicDef.FLAG_READABLE) != 0) {
                readableCharacteristics.add(characteristic);
            }
            if ((flags & CharacteristicDef.FLAG_DESCRIPTOR) != 0) {
                descriptorCharacteristics.add(characteristic);
            }
            if ((flags & CharacteristicDef.FLAG_READING) != 0) {
                readingCharacteristics.add(characteristic);
            }
        }
        return characteristic;
    }

    /**
     * True when the descriptor's mask 1 bit matches membership in the descriptor set and its mask
     * 2 bit matches membership in the reading set. For example, a first byte of 3 on a
     * characteristic in both sets passes, while 1 on a characteristic only in the reading set
     * fails.
     */
    boolean checkDescriptorStates(BluetoothGattDescriptor d) {
        return checkDescriptorBit(d, 1, descriptorCharacteristics)
                && checkDescriptorBit(d, 2, readingCharacteristics);
    }

    /**
     * Tests only the first byte of the value. A null value counts as all bits clear, so it passes
     * only for a characteristic absent from the given set.
     */
    private boolean checkDescriptorBit(
            BluetoothGattDescriptor d,
            int mask,
            Collection<BluetoothGattCharacteristic> characteristics) {
        byte[] dDesc = (d != null) ? d.getValue() : null;
        int dDescValue = (dDesc != null) ? dDesc[0] : 0;  // LSB
        boolean dEnabled = (dDescValue & mask) == mask;
        boolean cEnabled = characteristics.contains(d.getCharacteristic());
        return dEnabled == cEnabled;
    }

    /**
     * Every required UUID must appear among the services, compared as strings. An empty required
     * array gives true, and the first missing UUID ends the search.
     */
    boolean hasServices(
            List<BluetoothGattService> services,
            UUID[] requiredServices) {
        boolean result = true;
        for (UUID required : requiredServices) {
            boolean check = false;
            for (BluetoothGattService service : services) {
                if (service.getUuid().toString().equals(required.toString())) {
                    check = true;
                    break;
                }
            }
            if (!check) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Returns false for a null characteristic or a null value; a null characteristic also prints a
     * stack trace, but nothing is thrown.
     */
    protected boolean checkMinLength(
            BluetoothGattCharacteristic c,
            int minLength) {
        boolean result = false;
        if (c != null) {
            byte[] cVal = c.getValue();
            if (cVal != null) {
                result = cVal.length >= minLength;
            }
        } else {
            new IllegalArgumentException("checkMinLength called for null characteristic").printStackTrace();
        }
        return result;
    }

    private boolean hasRequiredServices() {
        boolean result = false;
        if (gatt != null) {
            List<BluetoothGattService> services = gatt.getServices();
            result = hasServices(services, baseProtocol.getRequiredServices())
                    && hasServices(services, protocol.getRequiredServices());
        }
        return result;
    }

    private boolean isBluetoothEnabled() {
        return isBluetoothAvailable(getContext());
    }

    void setBaseCharacteristics(final BluetoothGatt gatt) {
        baseProtocol.setCharacteristics(gatt);
    }

    void applyGattCharacteristics(BluetoothGatt myGatt) {
        protocol.setCharacteristics(myGatt);
    }

    /**
     * Queues reads only for characteristics that are also in the notifiable set; the others in the
     * collection are skipped.
     */
    void readCharacteristics(Collection<BluetoothGattCharacteristic> characteristics) {
        Set<BluetoothGattCharacteristic> readable = getNotifiableCharacteristics();
        for (BluetoothGattCharacteristic c : characteristics) {
            if (readable.contains(c)) {
                readCharacteristic(c);
            }
        }
    }

    @Override
    protected Sensor createSensor(int index) {
        return new DeviceSensor(index);
    }

    /**
     * Every update broadcast from this class passes through here, so all of them are dropped while
     * client notifications are off.
     */
    @Override
    protected void broadcastUpdate(long timestamp) {
        if (clientNotificationsOn) super.broadcastUpdate(timestamp);
    }

    /**
     * Sensor view that reads through whichever sensor protocol is current, so swapping protocols
     * changes what existing sensors report.
     */
    private class DeviceSensor extends AbstractSensor {

        private DeviceSensor(int index) {
            super(index);
        }

        @Override
        public Device getDevice() {
            return BleDevice.this;
        }

        private void onReadingUpdate(long timestamp) {
        }

        @Override
        public float getReading() {
            // A disabled sensor reports -9999.0F instead of a protocol reading.
            return isEnabled() ?
                    protocol.getSensorReading(getIndex())
                    : -9999.0F;
        }

        @Override
        public Type getType() {
            return protocol.getType(getIndex());
        }

        public boolean isEnabled() {
            return protocol.isSensorEnabled(getIndex());
        }

    }
}

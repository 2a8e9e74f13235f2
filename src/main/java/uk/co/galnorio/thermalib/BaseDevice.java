/*
 * Abstract base for devices that keeps identity (identifier plus transport type), connection
 * state, a sensor list, RSSI and a ready flag, and reports changes as local broadcast Intents.
 * Subclasses supply createSensor and getMaxSensorCount, which trimSensors uses to size the sensor
 * list. State moves through setConnectionState and setReady, and readiness can only turn on while
 * connected. Every broadcast helper puts the identifier under the address extra and ends in
 * sendWithTimestamp, which adds the timestamp and sends through LocalBroadcastManager using the
 * stored context.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

abstract class BaseDevice implements Device {
    // Common fields.
    private final Context context;
    private String identifier;
    private int transportType = 0;

    // Editable fields.
    private Device.ConnectionState connectionState = Device.ConnectionState.UNKNOWN;
    /**
     * Mutable list handed out as is by getSensors, so changes made by callers apply to this
     * device; filled by addSensor and trimSensors.
     */
    private List<Sensor> sensors = new ArrayList<Sensor>();

    // Extra fields.
    private int rssi = Integer.MIN_VALUE;
    /**
     * Only set to true by setReady while connected; isReady clears it lazily when the state is
     * anything else.
     */
    private boolean ready = false;

    protected BaseDevice(Context context, String identifier, int transportType) {
        this.context = context;
        this.transportType = transportType;
        this.identifier = identifier;
    }

    /**
     * Lets a subclass start in a given state instead of UNKNOWN; assigning the field directly
     * sends no state-change broadcast.
     */
    protected BaseDevice(Context context, String identifier, int transportType, Device.ConnectionState connectionState) {
        this(context, identifier, transportType);
        this.connectionState = connectionState;
    }

    /**
     * Equal only for the same runtime class, the same transport type and equal identifiers, so two
     * subclasses sharing an identifier still differ; a null identifier throws
     * NullPointerException.
     */
    @Override public boolean equals(Object other) {
        boolean result = false;
        if (this == other) {
            result = true;
        } else if (other != null && other.getClass() == this.getClass()) {
            Device that = (Device)other;
            if (this.getTransportType() == that.getTransportType() && this.getIdentifier().equals(that.getIdentifier())) {
                result = true;
            }
        }

        return result;
    }

    @Override public Device.ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override public String getIdentifier() {
        return this.identifier;
    }

    public int getRssi() {
        return rssi;
    }

    @Override public final Sensor getSensor(int index) {
        // Returns null for a negative index or one at or past either the list size or
        // getMaxSensorCount; with three sensors listed but a maximum of two, index 2 gives null.
        return index >= 0 && index < this.sensors.size() && index < this.getMaxSensorCount() ? (Sensor)this.sensors.get(index) : null;
    }

    public final List<Sensor> getSensors() {
        return sensors;
    }

    @Override public int getTransportType() {
        return transportType;
    }

    /**
     * Uses the identifier alone, which agrees with equals because equal devices always share an
     * identifier.
     */
    @Override public int hashCode() {
        return this.getIdentifier().hashCode();
    }

    protected Context getContext() {
        return context;
    }

    @Override public boolean isConnected() {
        return connectionState == Device.ConnectionState.CONNECTED;
    }

    @Override public boolean isReady() {
        // Clearing here means a later reconnection needs setReady(true) again, which sends a fresh
        // ready broadcast.
        if (connectionState != Device.ConnectionState.CONNECTED) {
            ready = false;
        }

        return ready;
    }

    protected abstract Sensor createSensor(int index);

    /**
     * Brings the list to exactly getMaxSensorCount entries. currentSensors is the same list
     * addSensor appends to, so its size grows during the first loop and createSensor always
     * receives the next free index. Example: size 1 and maximum 3 creates sensors 1 and 2; size 5
     * and maximum 2 removes indexes 4, 3 and 2.
     */
    protected final void trimSensors() {
        List<Sensor> currentSensors = this.getSensors();
        int maxSensors = this.getMaxSensorCount();

        int sensorIndex;
        for(sensorIndex = 0; sensorIndex < maxSensors; ++sensorIndex) {
            if (sensorIndex >= currentSensors.size()) {
                Sensor newSensor = this.createSensor(sensorIndex);
                this.addSensor(newSensor);
            }
        }

        for(sensorIndex = currentSensors.size(); sensorIndex > maxSensors; --sensorIndex) {
            currentSensors.remove(sensorIndex - 1);
        }

    }


    /**
     * A true request only takes effect on a false-to-true change while connected, so the ready
     * broadcast goes out once per transition; false always clears the flag without broadcasting.
     */
    void setReady(boolean ready) {
        if (ready) {
            if (!this.ready && connectionState == Device.ConnectionState.CONNECTED) {
                this.ready = true;
                this.broadcastReady();
            }
        } else {
            this.ready = false;
        }

    }

    protected void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public abstract int getMaxSensorCount();

    @Override public void requestConnection() throws ThermaLibException {
        logMessage("requestConnection");
    }

    @Override public void requestDisconnection() {
        logMessage("requestDisconnection");
    }

    /**
     * Broadcasts only when the state actually changes, so repeating a state sends nothing; the
     * ready flag is left for isReady to reconcile.
     */
    void setConnectionState(Device.ConnectionState newConnectionState, long timestamp) {
        Device.ConnectionState oldConnectionState = this.connectionState;
        this.connectionState = newConnectionState;
        if (oldConnectionState != newConnectionState) {
            this.broadcastAction("uk.co.galnorio.thermalib.dcnxchng", timestamp);
        }

    }
    protected void broadcastBattery(int batteryLevel, long timestamp) {
        Intent intent = new Intent("uk.co.galnorio.thermalib.dbat");
        intent.putExtra("uk.co.galnorio.thermalib.daddr", this.getIdentifier());
        intent.putExtra("uk.co.galnorio.thermalib.dbatlev", batteryLevel);
        this.sendWithTimestamp(intent, timestamp);
    }

    /**
     * iSensor must be non-null because its index is read for the sensor-index extra.
     */
    protected void broadcastCacheUpdate(Sensor iSensor, byte updateSource, int count, long timestamp) {
        Intent intent = new Intent("uk.co.galnorio.thermalib.cacheup");
        intent.putExtra("uk.co.galnorio.thermalib.daddr", this.getIdentifier());
        intent.putExtra("uk.co.galnorio.thermalib.sensindex", iSensor.getIndex());
        intent.putExtra("uk.co.galnorio.thermalib.uptype", updateSource);
        intent.putExtra("uk.co.galnorio.thermalib.upcount", count);
        this.sendWithTimestamp(intent, timestamp);
    }

    /**
     * The reason enum goes in as a Serializable extra; the system message is added only when
     * non-null, and the timestamp is the current time rather than a caller value.
     */
    protected void broadcastDisconnection(String systemMessage, ThermaLib.ClientCallbacks.DeviceDisconnectionReason reason) {
        Intent intent = new Intent("uk.co.galnorio.thermalib.unxdscn");
        intent.putExtra("uk.co.galnorio.thermalib.daddr", this.getIdentifier());
        intent.putExtra("uk.co.galnorio.thermalib.ddr", reason);
        if (systemMessage != null) {
            intent.putExtra("uk.co.galnorio.thermalib.sysmsg", systemMessage);
        }

        this.sendWithTimestamp(intent, System.currentTimeMillis());
    }

    /**
     * payload may be null, as for the checkpoint notification BroadcastHandler sends.
     */
    protected void broadcastNotification(int notificationType, byte[] payload, long timestamp) {
        Intent intent = new Intent("uk.co.galnorio.thermalib.dnot");
        intent.putExtra("uk.co.galnorio.thermalib.daddr", this.getIdentifier());
        intent.putExtra("uk.co.galnorio.thermalib.dnotid", notificationType);
        intent.putExtra("uk.co.galnorio.thermalib.dnotpyld", payload);
        this.sendWithTimestamp(intent, timestamp);
    }

    protected void broadcastReady() {
        this.broadcastAction("uk.co.galnorio.thermalib.drdy", System.currentTimeMillis());
    }

    protected void broadcastRefreshComplete(boolean userRefresh) {
        Intent intent = new Intent("uk.co.galnorio.thermalib.drfrcmplt");
        intent.putExtra("uk.co.galnorio.thermalib.daddr", this.getIdentifier());
        intent.putExtra("uk.co.galnorio.thermalib.usrref", userRefresh);
        this.sendWithTimestamp(intent, System.currentTimeMillis());
    }

    protected void broadcastRssi(int rssi, long timestamp) {
        Intent intent = new Intent("uk.co.galnorio.thermalib.drssi");
        intent.putExtra("uk.co.galnorio.thermalib.daddr", this.getIdentifier());
        intent.putExtra("uk.co.galnorio.thermalib.drssival", rssi);
        this.sendWithTimestamp(intent, timestamp);
    }

    /**
     * The state-change broadcast goes first, when the state differs, then the message broadcast;
     * both carry the same timestamp.
     */
    protected void broadcastUnsupported(String unsupportedMessage, long timestamp) {
        this.setConnectionState(Device.ConnectionState.UNSUPPORTED, timestamp);
        this.broadcastExtra("uk.co.galnorio.thermalib.dmsg", "uk.co.galnorio.thermalib.dmsgcontent", unsupportedMessage, timestamp);
    }

    protected void broadcastUpdate(long timestamp) {
        this.broadcastAction("uk.co.galnorio.thermalib.dupd", timestamp);
    }

    private void broadcastAction(String action, long timestamp) {
        Intent intent = new Intent(action);
        intent.putExtra("uk.co.galnorio.thermalib.daddr", this.getIdentifier());
        this.sendWithTimestamp(intent, timestamp);
    }

    private void broadcastExtra(String action, String extraKey, String extra, long timestamp) {
        Intent intent = new Intent(action);
        intent.putExtra("uk.co.galnorio.thermalib.daddr", this.getIdentifier());
        intent.putExtra(extraKey, extra);
        this.sendWithTimestamp(intent, timestamp);
    }

    /**
     * Single exit for every broadcast; LocalBroadcastManager delivers only to receivers registered
     * inside this app process.
     */
    private void sendWithTimestamp(Intent intent, long timestamp) {
        intent.putExtra("uk.co.galnorio.thermalib.tmstmp", timestamp);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    protected final void addSensor(Sensor sensor) {
        this.sensors.add(sensor);
    }

    void logMessage(String message) {
        TransportUtils.logUnimplemented(this, "Device." + message);
    }

    /**
     * The base returns null, so callers must handle a missing map.
     */
    protected HashMap<Sensor, Object> getSensorData() { return null;}

}

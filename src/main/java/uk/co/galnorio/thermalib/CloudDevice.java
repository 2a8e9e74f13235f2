/*
 * Polls a cloud service for one WiFi instrument and exposes it as a device whose readings,
 * battery, model number and settings come from the latest fetched DeviceInfo. Connecting posts
 * fetchTask onto the adapter's worker handler. Each run polls cached instrument data, fetches
 * packets, and reschedules itself after pollIntervalMs while the device is CONNECTED or
 * CONNECTING. A three-state fetch machine follows a client settings request: it waits for a newer
 * broadcast timestamp, then polls every 2000 ms until another broadcast arrives or 15 seconds pass
 * without a settings change, and then snapshots the settings and notifies the delegate. Fetch
 * errors, lost connectivity and explicit requests disconnect the device, and a connectivity
 * receiver refreshes it while it is disconnected.
 */
package uk.co.galnorio.thermalib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class CloudDevice extends BaseDevice {

    private static String TAG = "CloudDevice";

    private CloudAdapter adapter;
    private String deviceName;
    private CloudSoapClient cloudService;
    private DeviceInfo deviceData;
    /**
     * The settings the client sees and edits. It is replaced from deviceData only in
     * notifySettingsChanged, reset on disconnect, and pushed by sendSettingsUpdate.
     */
    private DeviceInfo settingsSnapshot;
    /**
     * Delay before the next fetch. A value of 0 or less stops rescheduling in scheduleFetch.
     */
    private int pollIntervalMs = 10000;
    /**
     * Values below 1000 are replaced by 10000 whenever they are applied to pollIntervalMs.
     */
    private int requestedPollIntervalMs = 10000;
    private String serialNumber = "";
    private String modelNumber;
    private BroadcastReceiver networkReceiver;
    private boolean autoReconnect;
    /**
     * Once settings have been notified, the NORMAL state sends another notification only when the
     * settings timestamp advances. Before that, every poll notifies.
     */
    private boolean pendingRemoteSettings = false;
    /**
     * Fetch errors disconnect the device only after the expected next transmission plus this
     * margin has passed.
     */
    static long GRACE_PERIOD_MS = 1000;

    private static final int STATE_NORMAL = 0;
    private static final int STATE_WAIT_FOR_INSTRUMENT = 1;
    private static final int STATE_WAIT_FOR_NO_FURTHER_UPDATES = 2;
    /**
     * Time of the client's settings request. A broadcast must be newer than this to leave
     * WAIT_FOR_INSTRUMENT.
     */
    private long requestTimestamp = 0;
    private int fetchState = STATE_NORMAL;
    /**
     * Wall-clock time of the last settings change seen while waiting, used for the 15-second
     * timeout.
     */
    private long lastUpdateTime = 0;
    /**
     * Set by refresh so that the next poll, whether it succeeds or fails, broadcasts refresh
     * completion.
     */
    private boolean fetchPending = false;
    /**
     * Both timestamps are reset to 0 on connect and disconnect, so the first poll after either
     * always counts as a change.
     */
    private long lastSettingsUpdate = 0;
    private long lastBroadcastUpdate = 0;
    private int maxSensorCount = 0;

    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");



    CloudDevice(Context context, String serialNumber, CloudAdapter adapter) {
        super(context, serialNumber, 2, ConnectionState.UNREGISTERED);

        // The serial is stored in the form produced by BytePermuter.addDPrefix. The default name
        // is built from the stripDPrefix form and is replaced by setDeviceName for newly
        // discovered devices.
        this.serialNumber = BytePermuter.addDPrefix(serialNumber);
        this.deviceName = BytePermuter.stripDPrefix(this.serialNumber) + " " + "Therma WiFi";

        this.adapter = adapter;
        this.cloudService = adapter.getCloudService();
        this.settingsSnapshot = new DeviceInfo();
        this.deviceData = new DeviceInfo();
        this.autoReconnect = false;

        // Each device registers its own connectivity receiver at construction.
        registerNetworkReceiver(getContext());
    }

    private void scheduleFetch(){
        // Removes any queued copies of fetchTask before posting a delayed one.
        cancelPendingFetch();
        if(pollIntervalMs > 0) {
            adapter.describeTransport().postDelayed(fetchTask, pollIntervalMs);
        }
    }

    private void runFetchNow2(){
        Log.d(TAG, this.serialNumber + " runFetchNow()");
        // Posts with no delay. Unlike scheduleFetch, this does not remove copies already queued.
        adapter.describeTransport().post(fetchTask);
    }

    Runnable fetchTask = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, serialNumber + " mFetchTask run()");
            // The second isActive check is needed because pollDevice can disconnect the device
            // through handleFetchError; in that case the task does not reschedule.
            if (isActive()) {
                pollDevice();
                fetchPackets2();
            }
            if (isActive()) {
                scheduleFetch();
            }
        }
    };

    private void pollDevice() {
        Log.d(TAG, this.getSerialNumber() + ": POLLING, STATE=" + describeState(fetchState));
        try {
            DeviceInfo d = cloudService.getCachedInstrument2(this);
            if (d != null) {
                long broadcastTimeStamp = d.getBroadcastUpdate();
                long settingsTimeStamp = d.getSettingsUpdate();
                // The comparison is strict. With a last value of 1000, a new 1000 is no change but
                // 1500 is a change.
                boolean broadcastUpdate = lastBroadcastUpdate < broadcastTimeStamp;
                boolean settingsUpdate = lastSettingsUpdate < settingsTimeStamp;
                // The stored timestamps advance before the state checks, so each change is seen by
                // one poll only.
                lastBroadcastUpdate = broadcastTimeStamp;
                lastSettingsUpdate = settingsTimeStamp;
                boolean changed = (broadcastUpdate || settingsUpdate);

                if (changed) {
                    // Applying data marks the device CONNECTED and ready, and broadcasts an
                    // update.
                    applyDeviceData(d);
                    logSettingsUpdate(lastBroadcastUpdate, broadcastUpdate, lastSettingsUpdate, settingsUpdate);
                }
                if (fetchState == STATE_WAIT_FOR_INSTRUMENT) {
                    // Example: a request at 5000 followed by a broadcast at 6000 moves to the 2000
                    // ms follow-up polling and starts the 15-second timer.
                    if (requestTimestamp < lastBroadcastUpdate) {
                        setFetchState(STATE_WAIT_FOR_NO_FURTHER_UPDATES, "Broadcast timestamp updated");
                        lastUpdateTime = System.currentTimeMillis();
                    }
                } else if (fetchState == STATE_WAIT_FOR_NO_FURTHER_UPDATES) {
                    // A settings change keeps the wait going and restarts the timer.
                    if (settingsUpdate) {
                        lastUpdateTime = System.currentTimeMillis();
                    } else if (broadcastUpdate) {
                        notifySettingsChanged();
                        setFetchState(STATE_NORMAL, "Further broadcast from unit");
                    }
                    else if (System.currentTimeMillis() - lastUpdateTime > 15000) {
                        notifySettingsChanged();
                        setFetchState(STATE_NORMAL, String.format("%.2f seconds without an update",  (System.currentTimeMillis() - lastUpdateTime) / 1000.0f ));
                    }
                } else if (fetchState == STATE_NORMAL && (settingsUpdate || !pendingRemoteSettings)) {
                    notifySettingsChanged();
                }
                // Once the next transmission time is past, the data is applied again on every poll
                // and an update is broadcast even if the timestamps are unchanged.
                if (d.getNextTransmission() < System.currentTimeMillis()){
                    applyDeviceData(d);
                }
            }
        } catch (Exception ce) {
            handleFetchError(ce);
        }
        // Completion is broadcast as true even when the poll threw.
        if (fetchPending) {
            broadcastRefreshComplete(true);
            fetchPending = false;
        }
    }

    private void notifySettingsChanged() {
        // Replaces the client-visible settings with a snapshot of the latest device data, so the
        // displayed units follow the instrument.
        settingsSnapshot = deviceData.getSnapshot();
        pendingRemoteSettings = true;
        adapter.getDelegate().onRemoteSettingsChange(adapter, this);
    }

    private void fetchPackets2() {
        Log.d(TAG, this.getSerialNumber() + ": fetchPackets()");
        try {
            List<Long> timestamps = new ArrayList<>();
            // The client fills the timestamp list. One notification of type 7 is broadcast per
            // timestamp. Errors here are only logged and never disconnect the device.
            this.cloudService.fetchPackets(adapter, timestamps);
            for (int i = 0; i < timestamps.size(); i++) {
                broadcastNotification(7, null,
                        timestamps.get(i));
            }
        } catch (Exception e) {
            Log.e(TAG,"fetchPackets() threw an exception", e);
        }
    }

    private boolean isInternetAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Requires a fully connected network. The adapter's check also accepts a network that is
        // still connecting.
        return (networkInfo != null && networkInfo.isConnected());
    }

    @Override
    public int getBatteryLevel() {
        // Scales the raw level from 140 to 200 onto 0 to 100. For example, raw 170 gives 30*100/60
        // = 50, and raw 171 gives 51.67, which is truncated to 51. Raw 230 gives 150 and is
        // clamped to 100; raw 120 is clamped to 0.
        double batteryPercent = ((deviceData.getRawBatteryLevel() - 140.0f) * 100.0) / (200.0-140.0);
        if(batteryPercent > 100){
            batteryPercent = 100;
        } else if (batteryPercent < 0){
            batteryPercent = 0;
        }
        return (int) batteryPercent;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public Unit getDisplayedUnitForGenericSensorType(Sensor.GenericType sensorType) {
        switch(sensorType){
            case TEMPERATURE:
                // Read from settingsSnapshot, not deviceData, so a local change shows at once,
                // before the push completes.
                Unit u = settingsSnapshot.getTemperatureDisplayUnit();
                return u;
            default:
                return sensorType.displayUnit;
        }
    }

    @Override
    public int getMaxSensorCount() {
        return maxSensorCount;
    }

    @Override
    public String getModelNumber() {
        // Stays null while the manufacturer name is missing, so "xxx-xxx" is returned and a new
        // computation is tried on each call. Once set, the model number is never recomputed.
        if(modelNumber == null)
            computeModelNumber();

        return modelNumber == null ? "xxx-xxx" : modelNumber;
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    public void refresh() {
        Log.d(TAG, this.serialNumber + " refresh()");
        // A queued fetch is cancelled first. If the device is disconnected and autoReconnect is
        // false, nothing else happens and no completion is broadcast.
        cancelPendingFetch();

        if(isConnected()) {
            if(!isInternetAvailable()){
                Log.d(TAG, serialNumber + ": refresh(): no longer reachable => disconnect");
                // Passes the current autoReconnect value, so a device the user connected will
                // reconnect when the internet returns.
                disconnectDevice(autoReconnect);
                broadcastRefreshComplete(true);
            } else {
                Log.d(TAG, serialNumber + ": refresh(): still connected : Initiate Fetch");
                initiateFetch();
                fetchPending = true;
            }
        } else if (autoReconnect) {
            if(isInternetAvailable()) {
                Log.d(TAG, serialNumber + ": refresh(): autoReconnect flag set : Initiate Connection");
                initiateConnection();
                fetchPending = true;
            } else
            {
                Log.d(TAG, serialNumber + ": refresh(): autoReconnect flag not set : no internet so not initating connection");
                broadcastRefreshComplete(true);
            }
        }
    }

    @Override
    public void requestConnection() throws ThermaLibException {
        if (!adapter.isServiceConnected()) {
            throw new ThermaLibException("Service is not connected");
        } else if (getConnectionState() == ConnectionState.UNAVAILABLE) {
            throw new ThermaLibException("Device is not available");
        } else {
            // Setting this lets later refreshes and network changes reconnect the device
            // automatically.
            autoReconnect = true;
            initiateConnection();
        }
    }

    @Override
    public void requestDisconnection() {
        // An explicit disconnect clears autoReconnect, so network changes will not reconnect the
        // device.
        disconnectDevice(false);
    }

    @Override
    public void setDisplayedUnitForGenericSensorType(Sensor.GenericType sensorType, Unit unit) {
        if (sensorType == Sensor.GenericType.TEMPERATURE) {
            // Only temperature is handled. Units for other sensor types are ignored without an
            // error.
            if (unit != Unit.CELSIUS && unit != Unit.FAHRENHEIT) {
                throw new IllegalArgumentException(
                        "Can only use Celsius or Fahrenheit for temperature");
            }
            // Choosing the unit already shown sends nothing.
            if (unit != getDisplayedUnitForGenericSensorType(sensorType)) {
                settingsSnapshot.setTemperatureDisplayUnit(unit);
                sendSettingsUpdate();
            }
        }
    }

    private boolean isActive() {
        ConnectionState state = getConnectionState();
        return (state == Device.ConnectionState.CONNECTED || state == Device.ConnectionState.CONNECTING);
    }

    private void computeModelNumber() {

        String manufacturerName = deviceData.getManufacturerName();
        if (manufacturerName != null) {
            String manufacturerNameLower = manufacturerName.toLowerCase();

            // Example: "ThermoWorks ThermaQ" with an internal thermistor and a sensor count of 1
            // gives "THS-" + "299-" + "001" = "THS-299-001".
            boolean isWifiQ = manufacturerNameLower.endsWith("thermaq");
            boolean isWifiTDUk = manufacturerNameLower.startsWith("thermoworks");

            // Sensor types come from settingsSnapshot, but the single-sensor test below uses the
            // device's maxSensorCount. Combinations not listed keep "xxx".
            Sensor.Type sensorType1 = settingsSnapshot.getSensorType(0);

            Sensor.Type sensorType2 = null;

            if (settingsSnapshot.getMaxSensorCount() > 1)
                sensorType2 = settingsSnapshot.getSensorType(1);

            String s1 = isWifiTDUk ? "THS-" : "";
            String s2 = isWifiQ ? "299-" : "298-";
            String s3 = "xxx";
            DeviceType s4 = isWifiQ ? DeviceType.WIFI_Q : DeviceType.WIFI_TD;

            if (sensorType1 == Sensor.Type.INPUT_TYPE_INTERNAL_THERMISTOR) {
                if (getMaxSensorCount() == 1) {
                    s3 = "001";
                } else if (sensorType2 == Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR) {
                    s3 = "011";
                } else if (sensorType2 == Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR_CONNECTOR) {
                    s3 = "051";
                }
            } else if (sensorType1 == Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR_CONNECTOR) {
                if (sensorType2 == Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR_CONNECTOR) {
                    s3 = "551";
                }
            } else if (sensorType1 == Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR) {
                if (sensorType2 == Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR) {
                    s3 = "111";
                }
            } else if (sensorType1 == Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE) {
                if (sensorType2 == Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE) {
                    s3 = "121";
                }
            } else if (sensorType1 == Sensor.Type.INPUT_TYPE_T_THERMOCOUPLE) {
                if (sensorType2 == Sensor.Type.INPUT_TYPE_T_THERMOCOUPLE) {
                    s3 = "721";
                }
            }

            modelNumber = s1 + s2 + s3;
        }
    }

    private void sendSettingsUpdate() {
        // The push is queued on the worker thread, while the local update is broadcast immediately
        // with the current time.
        adapter.requestRemoteSettingsUpdate2(this, settingsSnapshot);
        broadcastUpdate(System.currentTimeMillis());
    }

    private void initiateConnection() {
        Log.d(TAG, this.serialNumber + "initiateConnection");
        setConnectionState(ConnectionState.CONNECTING, new Date().getTime());
        // Fresh data and zero timestamps mean the first successful poll counts as a change and
        // marks the device CONNECTED.
        deviceData = new DeviceInfo();
        lastBroadcastUpdate = 0;
        lastSettingsUpdate = 0;
        initiateFetch();

    }

    private void initiateFetch() {
        Log.d(TAG, this.serialNumber + " initiateFetch");
        runFetchNow2();
    }

    private void resetSensors() {
        // Cached readings are cleared so that sensors do not keep returning values from before the
        // sensor count changed.
        trimSensors();
        List<Sensor> sensors = getSensors();
        for(Sensor s : sensors){
            ((CloudSensor)s).clearLastReading();
        }
    }

    private void cancelPendingFetch(){
        Log.d(TAG, this.serialNumber + " cancelPendingFetch");
        // Checks for null before removing callbacks from the adapter's handler.
        if(adapter.describeTransport() != null) {
            adapter.describeTransport().removeCallbacks(fetchTask);
        }
    }

    private void registerNetworkReceiver(Context context) {
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("NETWORK", String.format("NETWORK CHANGE -> %s, mAutoReconnect is %s", (isInternetAvailable() ? "AVAILABLE" : "NOT AVAILABLE,"), (autoReconnect ? "true" : "false")));
                // Acts only while the device is disconnected; refresh then decides from
                // autoReconnect and internet availability.
                if (!isConnected()) {
                    refresh();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        // This string is the value of ConnectivityManager.CONNECTIVITY_ACTION.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(networkReceiver, intentFilter);
    }

    @Override
    protected Sensor createSensor(int index) {
        return new CloudSensor(index);
    }

    private void disconnectWithReason(String errorMessage, ThermaLib.ClientCallbacks.DeviceDisconnectionReason reason) {
        if(deviceData != null) {
            // Example: with the next transmission at 50000 and a 1000 ms grace period, an error at
            // 50500 changes nothing and polling continues, while an error at 51001 disconnects the
            // device.
            if (deviceData.getNextTransmission() + GRACE_PERIOD_MS < System.currentTimeMillis()) {
                setConnectionState(ConnectionState.DISCONNECTED, System.currentTimeMillis());
                broadcastDisconnection(errorMessage, reason);
                cancelPendingFetch();
            }
        } else {
            // Without device data, the device disconnects unconditionally.
            setConnectionState(ConnectionState.DISCONNECTED, System.currentTimeMillis());
            broadcastDisconnection(errorMessage, reason);
            cancelPendingFetch();
        }
    }

    void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    private void logSettingsUpdate(long lastUpdate, boolean isUpdated, long lastSettingsUpdate, boolean isSettingUpdated) {
        String lastUpdated = TIME_FORMAT.format(new Date(lastUpdate));
        String lastSettingsUpdated = TIME_FORMAT.format(new Date(lastSettingsUpdate));
        String requestTime = TIME_FORMAT.format(new Date(requestTimestamp));
        Log.d(TAG, String.format("UPDATED SETTINGS: Request@%s Broadcast@%s%s Settings@%s%s",
                requestTime, lastUpdated, (isUpdated ? "*" : " "), lastSettingsUpdated, (isSettingUpdated ? "*" : " ")));
    }

    private void applyDeviceData(DeviceInfo d) {
        // Receiving data is what moves a CONNECTING device to CONNECTED.
        if (getConnectionState() != ConnectionState.CONNECTED) {
            setConnectionState(ConnectionState.CONNECTED, System.currentTimeMillis());
        }

        deviceData = d;
        // A change in sensor count resets the sensors through setMaxSensorCount.
        setMaxSensorCount(d.getMaxSensorCount());
        if(!isReady()) {
            setReady(true);
        }

        // Uses the newer of the two timestamps; for example, a broadcast at 1200 and settings at
        // 1500 give 1500.
        broadcastUpdate(Math.max(lastBroadcastUpdate, lastSettingsUpdate));
    }

    void requestSettings(long timestamp) {
        requestTimestamp = timestamp;
        // Restores the normal interval before entering the wait, because setFetchState would also
        // do this unless the state were WAIT_FOR_NO_FURTHER_UPDATES.
        pollIntervalMs = (requestedPollIntervalMs >= 1000) ? requestedPollIntervalMs : 10000;
        setFetchState(STATE_WAIT_FOR_INSTRUMENT, "Client settings request");
    }

    private void disconnectDevice(boolean reconnect) {
        // Does nothing unless the device is connected. This path broadcasts no disconnection
        // reason, unlike disconnectWithReason.
        if (isConnected()) {
            cancelPendingFetch();
            autoReconnect = reconnect;
            setReady(false);
            deviceData = new DeviceInfo();
            settingsSnapshot = deviceData.getSnapshot();
            pendingRemoteSettings = false;
            lastSettingsUpdate = 0;
            lastBroadcastUpdate = 0;
            setConnectionState(ConnectionState.DISCONNECTED, System.currentTimeMillis());
        }
    }

    private void handleFetchError(Exception e) {
        Log.e(TAG, "FETCH ERROR", e);
        if (e instanceof CloudException) {
            CloudException ce = (CloudException)e;
            final int code = ce.getCode();
            final ConnectivityManager connectivityManager = (ConnectivityManager) adapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo connectionInfo = connectivityManager.getActiveNetworkInfo();

            // Checked in this order: no active network gives NO_INTERNET, and a connected or
            // connecting network reports the server message. Only an inactive network reaches the
            // code checks; for example, code 504 gets the timeout text with "504" appended.
            if (connectionInfo == null) {
                disconnectWithReason(getContext().getString(R.string.no_internet), ThermaLib.ClientCallbacks.DeviceDisconnectionReason.NO_INTERNET);
            } else if (connectionInfo.isConnectedOrConnecting()) {
                disconnectWithReason(ce.getMessage(), ThermaLib.ClientCallbacks.DeviceDisconnectionReason.UNEXPECTED);
            } else if (code == HttpURLConnection.HTTP_CLIENT_TIMEOUT || code == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                disconnectWithReason(getContext().getString(R.string.communication_timout) + code, ThermaLib.ClientCallbacks.DeviceDisconnectionReason.UNEXPECTED);
            } else {
                disconnectWithReason(getContext().getString(R.string.communication_error) + code, ThermaLib.ClientCallbacks.DeviceDisconnectionReason.UNEXPECTED);
            }
        } else if (e instanceof ParseException) {
            disconnectWithReason("Unexpected Error|invalid data received from cloud", ThermaLib.ClientCallbacks.DeviceDisconnectionReason.UNEXPECTED);
        } else {
            disconnectWithReason("Unexpected Error|" + e.getLocalizedMessage(), ThermaLib.ClientCallbacks.DeviceDisconnectionReason.UNEXPECTED);
        }
    }

    void setFetchState(int state, String reason) {
        Log.d(TAG, serialNumber + " STATE TRANSITION -> " + describeState(state) + " : " + reason);
        fetchState = state;
        if (fetchState != STATE_WAIT_FOR_NO_FURTHER_UPDATES) {
            // Polls every 2000 ms while waiting for further updates; otherwise the requested
            // interval is used, or 10000 if it is below 1000. The new interval applies from the
            // next scheduleFetch.
            pollIntervalMs = (requestedPollIntervalMs >= 1000) ? requestedPollIntervalMs : 10000;
        } else {
            pollIntervalMs = 2000;
        }
    }

    void setMaxSensorCount(int mMaxSensorCount) {
        int previousMaxSensorCount = this.maxSensorCount;
        this.maxSensorCount = mMaxSensorCount;

        // Any change, including the first one from 0, trims the sensors and clears their cached
        // readings.
        if (mMaxSensorCount != previousMaxSensorCount) {
            resetSensors();
        }
    }

    private String describeState(int state) {
        switch (state) {
            case STATE_NORMAL:
                return "NORMAL";
            case STATE_WAIT_FOR_INSTRUMENT:
                return "WAIT_FOR_INSTRUMENT";
            case STATE_WAIT_FOR_NO_FURTHER_UPDATES:
                return "WAIT_FOR_NO_FURTHER_UPDATES";
            default:
                return "???";
        }
    }

    class CloudSensor extends AbstractSensor {

        private AbstractSensor.Sample lastReading = null;

        @Override
        public Device getDevice() {
            return CloudDevice.this;
        }

        @Override
        public float getReading() {
            // Reads from the current deviceData. A sample with value 8888 is skipped and the last
            // accepted reading is kept; if there is none, -9999.0f is returned.
            AbstractSensor.Sample sample = deviceData.getLastSavedReading(getIndex());
            if(sample != null && sample.getValue() != 8888)
                lastReading = sample;

            return lastReading == null ? -9999.0f : lastReading.getValue();
        }

        @Override
        public Sensor.Type getType() {
            return deviceData.getSensorType(getIndex());
        }

        private CloudSensor(int index) {
            super(index);
        }

        /**
         * Called by resetSensors when the sensor count changes.
         */
        private void clearLastReading() {
            lastReading = null;
        }
    }

}

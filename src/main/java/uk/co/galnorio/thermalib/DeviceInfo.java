/*
 * Holds a device's settings and status plus one SensorInfo per sensor, read through getters and
 * changed through setters that are mostly synchronized. Each per-sensor accessor first passes
 * checkSensorIndex and then delegates to the SensorInfo at that index. The sensor array starts
 * with two slots and changes length only in resizeSensors, which sizes it to maxSensorCount;
 * setMaxSensorCount on its own leaves the array alone. getSnapshot copies everything under the
 * object's lock so a reader sees one consistent state.
 */
package uk.co.galnorio.thermalib;

import java.util.Date;

class DeviceInfo {
    private int              maxSensorCount;
    /**
     * Length comes from the constructors or resizeSensors, not from maxSensorCount directly.
     */
    private SensorInfo[]     sensors;
    private boolean          auditEnabled;
    private Device.Unit      temperatureDisplayUnit;
    private int              measurementInterval;
    private int              rawBatteryLevel;
    private long             sampleCount;
    private int              transmissionInterval; // In seconds.
    private Date             startDate;
    private Date             broadcastUpdate;
    private Date             settingsUpdate;
    private String           manufacturerName;
    private String           firmwareVersion;

    public long getBroadcastUpdate() {
        // A null date reads as 0.
        return broadcastUpdate != null ? broadcastUpdate.getTime() : 0;
    }

    public AbstractSensor.Sample getLastSavedReading(int sensorIndex) {
        checkSensorIndex(sensorIndex);
        return sensors[sensorIndex].getLastSavedSample();
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public int getMaxSensorCount() { return maxSensorCount; }

    public int getMeasurementInterval() {
        return measurementInterval;
    }

    public long getNextTransmission() {
        // Last broadcast time plus the interval in milliseconds: 1,000,000 and 60 seconds give
        // 1,060,000. The product is formed in int, so this holds only for intervals up to
        // 2,147,483 seconds. With the default epoch date the result is just the interval times
        // 1000.
        return broadcastUpdate != null ? broadcastUpdate.getTime() + (transmissionInterval * 1000) : 0;
    }

    public int getRawBatteryLevel() {
        return rawBatteryLevel;
    }

    /**
     * Like every per-sensor getter this is unsynchronized; a failed index check throws before the
     * array is read.
     */
    public long getSensorAlarmDelay(int sensorIndex) {
        checkSensorIndex(sensorIndex);
        return sensors[sensorIndex].getAlarmDelay();
    }

    public float getSensorHighLimit(int sensorIndex) {
        checkSensorIndex(sensorIndex);
        return sensors[sensorIndex].getHighLimit();
    }

    public float getSensorLowLimit(int sensorIndex) {
        checkSensorIndex(sensorIndex);
        return sensors[sensorIndex].getLowLimit();
    }

    public String getSensorName(int sensorIndex) {
        checkSensorIndex(sensorIndex);
        return sensors[sensorIndex].getName();
    }

    public Sensor.Type getSensorType(int sensorIndex) {
        checkSensorIndex(sensorIndex);
        return sensors[sensorIndex].getType();
    }

    public long getSettingsUpdate() {
        return settingsUpdate != null ? settingsUpdate.getTime() : 0;
    }

    /**
     * Shares the lock with the synchronized setters, so their changes land wholly before or after
     * the copy.
     */
    public synchronized DeviceInfo getSnapshot() {
        return new DeviceInfo(this);
    }

    public Device.Unit getTemperatureDisplayUnit() {
        return temperatureDisplayUnit;
    }

    public int getTransmissionInterval() {
        return transmissionInterval;
    }

    public boolean isAuditEnabled() {
        return auditEnabled;
    }

    public boolean isSensorEnabled(int sensorIndex) {
        checkSensorIndex(sensorIndex);
        return sensors[sensorIndex].isEnabled();
    }

    public boolean isSensorHighAlarmEnabled(int sensorIndex) {
        checkSensorIndex(sensorIndex);
        return sensors[sensorIndex].isHighAlarmEnabled();
    }

    public boolean isSensorLowAlarmEnabled(int sensorIndex) {
        checkSensorIndex(sensorIndex);
        return sensors[sensorIndex].isLowAlarmEnabled();
    }

    public synchronized void setAuditEnabled(boolean auditEnabled) {
        this.auditEnabled = auditEnabled;
    }

    public synchronized void setBroadcastUpdate(Date broadcastUpdate) { this.broadcastUpdate = broadcastUpdate; }

    public synchronized void setFirmwareVersion(String version) {
        firmwareVersion = version;
    }

    public synchronized void setLastSample(int sensorIndex, AbstractSensor.Sample sample) {
        checkSensorIndex(sensorIndex);
        sensors[sensorIndex].setLastSample(sample);
    }

    public synchronized void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }



    /**
     * Only records the count; resizeSensors applies it to the array.
     */
    public void setMaxSensorCount(int maxSensorCount) {
        this.maxSensorCount = maxSensorCount;
    }

    public synchronized void setMeasurementInterval(int measurementInterval) {
        this.measurementInterval = measurementInterval;
    }

    public synchronized void setRawBatteryLevel(int rawBatteryLevel) {
        this.rawBatteryLevel = rawBatteryLevel;
    }

    public synchronized void setSampleCount(long sampleCount) { this.sampleCount = sampleCount; }

    public synchronized void setSensorAlarmDelay(int sensorIndex, long alarmDelay) {
        checkSensorIndex(sensorIndex);
        sensors[sensorIndex].setAlarmDelay(alarmDelay);
    }

    public synchronized void setSensorEnabled(int sensorIndex, boolean enabled) {
        checkSensorIndex(sensorIndex);
        sensors[sensorIndex].setEnabled(enabled);
    }

    public synchronized void setSensorHighAlarmEnabled(int sensorIndex, boolean highAlarmEnabled) {
        checkSensorIndex(sensorIndex);
        sensors[sensorIndex].setHighAlarmEnabled(highAlarmEnabled);
    }

    public synchronized void setSensorHighLimit(int sensorIndex, float highLimit) {
        checkSensorIndex(sensorIndex);
        sensors[sensorIndex].setHighLimit(highLimit);
    }

    public synchronized void setSensorLowAlarmEnabled(int sensorIndex, boolean lowAlarmEnabled) {
        checkSensorIndex(sensorIndex);
        sensors[sensorIndex].setLowAlarmEnabled(lowAlarmEnabled);
    }

    public synchronized void setSensorLowLimit(int sensorIndex, float lowLimit) {
        checkSensorIndex(sensorIndex);
        sensors[sensorIndex].setLowLimit(lowLimit);
    }

    public synchronized void setSensorName(int sensorIndex, String sensorName) {
        checkSensorIndex(sensorIndex);
        // An empty name becomes a 1-based default, so index 0 gives "Sensor 1"; a null name throws
        // NullPointerException.
        if (sensorName.equals("")) {
            sensors[sensorIndex].setName("Sensor " + (sensorIndex+1));
        } else {
            sensors[sensorIndex].setName(sensorName);
        }
    }

    public synchronized void setSensorTrimDate(int sensorIndex, Date trimDate) {
        checkSensorIndex(sensorIndex);
        sensors[sensorIndex].setTrimDate(trimDate);
    }

    public synchronized void setSensorTrimValue(int sensorIndex, float trimValue) {
        checkSensorIndex(sensorIndex);
        sensors[sensorIndex].setTrimValue(trimValue);
    }

    public synchronized void setSensorType(int sensorIndex, Sensor.Type sensorType) {
        checkSensorIndex(sensorIndex);
        sensors[sensorIndex].setType(sensorType);
    }

    public synchronized void setSettingsUpdate(Date settingsUpdate) {
        this.settingsUpdate = settingsUpdate;
    }

    public synchronized void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public synchronized void setTemperatureDisplayUnit(Device.Unit temperatureDisplayUnit) {
        this.temperatureDisplayUnit = temperatureDisplayUnit;
    }

    public synchronized void setTransmissionInterval(int transmissionInterval) {
        this.transmissionInterval = transmissionInterval;
    }

    private void checkSensorIndex(int sensorIndex) {
        // A null or empty array throws IllegalStateException, and an index at or past the length
        // throws IndexOutOfBoundsException; negative indexes pass here and fail at the array
        // access with ArrayIndexOutOfBoundsException.
        if (sensors == null || sensors.length == 0) {
            throw new IllegalStateException("Sensor access requested before sensor info has been initialised");
        } else if (sensorIndex >= sensors.length) {
            throw new IndexOutOfBoundsException(String.format("Sensor access requested for index %d. Max index is %d", sensorIndex, sensors.length - 1));
        }
    }

    /**
     * Does nothing in this class.
     */
    protected void onSensorIndexChanged(int sensorIndex) {
    }

    /**
     * Deep copy for getSnapshot: sensors and Dates are cloned so later edits to the live object do
     * not show through; every Date and String field except broadcastUpdate must be non-null or
     * this throws.
     */
    private DeviceInfo(DeviceInfo source) {
        maxSensorCount = 0;
        // The copy's length follows the source array, not its maxSensorCount.
        sensors = new SensorInfo[source.sensors.length];
        for (int i = 0; i < source.sensors.length; i++) {
            sensors[i] = new SensorInfo(source.sensors[i]);
        }
        auditEnabled = source.auditEnabled;
        temperatureDisplayUnit = source.temperatureDisplayUnit;
        measurementInterval = source.measurementInterval;
        sampleCount = source.sampleCount;
        startDate = (Date)source.startDate.clone();
        transmissionInterval = source.transmissionInterval;
        // new String gives the snapshot its own String objects; a null name or version throws
        // NullPointerException.
        manufacturerName = new String(source.manufacturerName);
        firmwareVersion = new String(source.firmwareVersion);
        rawBatteryLevel = source.rawBatteryLevel;
        broadcastUpdate = source.broadcastUpdate != null ? (Date)source.broadcastUpdate.clone() : null;
        settingsUpdate = (Date)source.settingsUpdate.clone();
        maxSensorCount = source.maxSensorCount;
    }

    /**
     * Every Date and String is non-null here, so a fresh object can be snapshotted at once.
     * broadcastUpdate starts at epoch 0, so getBroadcastUpdate returns 0 through the date value
     * rather than the null case.
     */
    DeviceInfo() {
        maxSensorCount = 0;
        // Two slots until resizeSensors runs.
        sensors = new SensorInfo[2];
        for (int i = 0; i < 2; i++) {
            sensors[i] = new SensorInfo();
        }
        auditEnabled = false;
        temperatureDisplayUnit = Device.Unit.CELSIUS;
        measurementInterval = 0;
        rawBatteryLevel = 0;
        sampleCount = 0;
        transmissionInterval = 0;
        startDate = new Date(0);
        broadcastUpdate = new Date(0);
        settingsUpdate = new Date(0);
        manufacturerName = "";
        firmwareVersion = "";
    }

    /**
     * Shrinks or grows the array to getMaxSensorCount(), keeping existing entries by index;
     * slots past the current length are filled with new SensorInfo entries.
     */
    void resizeSensors() {
        // With length 2 and maximum 4, entries 0 and 1 are kept and new ones are added at 2 and 3.
        // A maximum of 0 leaves an empty array, after which per-sensor access throws
        // IllegalStateException.
        SensorInfo[] newsensors = new SensorInfo[getMaxSensorCount()];
        for (int i = 0; i < getMaxSensorCount(); i++){
            newsensors[i] = i < sensors.length ? sensors[i] : new SensorInfo();
        }
        sensors = newsensors;
    }
}

/*
 * Holds one sensor's settings and its last sample as plain mutable fields. The copy constructor
 * makes a snapshot whose fields can be changed without touching the source, except for the Sample,
 * which both objects share.
 */
package uk.co.galnorio.thermalib;

import java.util.Date;

/**
 * Settings and last sample of one sensor of a cloud device, as kept in DeviceInfo.
 */
class SensorInfo {
    private AbstractSensor.Sample lastSample;
    private long alarmDelay;
    private float highLimit;
    private float lowLimit;
    /**
     * These defaults keep name and type non-null until a setter is given null.
     */
    private String name = "";
    private Sensor.Type type = Sensor.Type.INPUT_TYPE_UNKNOWN;
    private boolean enabled;
    private boolean highAlarmEnabled;
    private boolean lowAlarmEnabled;
    private Date trimDate;
    private float trimValue;

    SensorInfo() {
    }

    SensorInfo(SensorInfo source) {
        // The Sample is shared with the source, not copied. Its value and time are final, but a
        // setFlag on either side changes the sensor index that both see.
        lastSample = source.lastSample;
        alarmDelay = source.alarmDelay;
        highLimit = source.highLimit;
        lowLimit = source.lowLimit;
        name = source.name;
        type = source.type;
        enabled = source.enabled;
        highAlarmEnabled = source.highAlarmEnabled;
        lowAlarmEnabled = source.lowAlarmEnabled;
        // Date is mutable, so it is cloned; a null trim date stays null.
        trimDate = source.trimDate == null ? null : (Date) source.trimDate.clone();
        trimValue = source.trimValue;
    }

    AbstractSensor.Sample getLastSavedSample() { return lastSample; }
    void setLastSample(AbstractSensor.Sample sample) { lastSample = sample; }

    long getAlarmDelay() { return alarmDelay; }
    void setAlarmDelay(long alarmDelay) { this.alarmDelay = alarmDelay; }

    float getHighLimit() { return highLimit; }
    void setHighLimit(float highLimit) { this.highLimit = highLimit; }

    float getLowLimit() { return lowLimit; }
    void setLowLimit(float lowLimit) { this.lowLimit = lowLimit; }

    String getName() { return name; }
    void setName(String name) { this.name = name; }

    Sensor.Type getType() { return type; }
    void setType(Sensor.Type type) { this.type = type; }

    boolean isEnabled() { return enabled; }
    void setEnabled(boolean enabled) { this.enabled = enabled; }

    boolean isHighAlarmEnabled() { return highAlarmEnabled; }
    void setHighAlarmEnabled(boolean highAlarmEnabled) { this.highAlarmEnabled = highAlarmEnabled; }

    boolean isLowAlarmEnabled() { return lowAlarmEnabled; }
    void setLowAlarmEnabled(boolean lowAlarmEnabled) { this.lowAlarmEnabled = lowAlarmEnabled; }

    /**
     * Stores the caller's Date object itself; only the copy constructor clones it.
     */
    void setTrimDate(Date trimDate) { this.trimDate = trimDate; }

    void setTrimValue(float trimValue) { this.trimValue = trimValue; }
}

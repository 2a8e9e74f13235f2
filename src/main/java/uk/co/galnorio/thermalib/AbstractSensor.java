package uk.co.galnorio.thermalib;

/**
 * Common part of the sensors of every transport: the index on its device and the conversion of
 * readings (kept in Celsius) to the unit the device displays.
 */
abstract class AbstractSensor implements Sensor {

    private final int index;

    AbstractSensor(int index) {
        this.index = index;
    }

    @Override
    public int getIndex() {
        return index;
    }

    public abstract Type getType();

    @Override
    public Device.Unit getDisplayUnit() {
        return getDevice().getDisplayedUnitForGenericSensorType(getType().getGenericType());
    }

    /** Celsius to the displayed unit; the -9999 "no reading" value is passed through as it is. */
    @Override
    public float inCurrentUnits(float value) {
        if (value != -9999.0f && getDisplayUnit() == Device.Unit.FAHRENHEIT) {
            return value * 9.0f / 5.0f + 32.0f;
        }
        return value;
    }

    /** One stored reading with its time; the flag read with it tells which sensor took it. */
    static class Sample {
        private final float value;
        private final long timeStamp;
        private int flag;

        Sample(float value, long timeStamp) {
            this.value = value;
            this.timeStamp = timeStamp;
        }

        float getValue() {
            return value;
        }

        long getTimeStamp() {
            return timeStamp;
        }

        void setFlag(int flag) {
            this.flag = flag;
        }

        int getSensorIndex() {
            return flag;
        }
    }
}

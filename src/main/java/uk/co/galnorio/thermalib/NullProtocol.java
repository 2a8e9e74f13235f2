/*
 * Gives fixed neutral answers for both binder interfaces: no sensors, no required services, empty
 * identity strings, Celsius, and false for every characteristic test. setCharacteristics and
 * setTemperatureDisplayUnit do nothing, and the class holds no state.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/* default */ class NullProtocol implements BLEProtocolDelegate.BaseBinder, BLEProtocolDelegate.ProtocolBinder {

    @Override
    public void setCharacteristics(BluetoothGatt gatt) {
        
    }

    @Override
    public boolean isBatteryNotificationCharacteristic(BluetoothGattCharacteristic c) {
        return false;
    }

    @Override
    public int getBatteryLevel() {
        return 0;
    }

    @Override
    public String getModelNumber() {
	    return "";
    }

    @Override
    public String getSerialNumber() {
	    return "";
    }

    @Override
    public int checkUpgrade(BluetoothGattCharacteristic characteristic) {
        // Returns 0 immediately, whereas DeviceInfoProtocol returns -1 while revisions are still
        // missing.
        return 0;
    }

    @Override
    public Sensor.Type getType(int sensorIndex) {
        return Sensor.Type.INPUT_TYPE_UNKNOWN;
    }

    @Override
    public float getSensorReading(int sensorIndex) {
        // Returns 0, not the -9999 value the sensor protocols use for a missing reading.
        return 0;
    }


    @Override
    public int getMaxSensorCount() {
        return 0;
    }

    @Override
    public boolean isSensorEnabled(int sensorIndex) {
        return false;
    }

    @Override
    public Device.Unit getTemperatureDisplayUnit() {
        return Device.Unit.CELSIUS;
    }

    @Override
    public boolean isDeviceNotificationCharacteristic(BluetoothGattCharacteristic c) {
        return false;
    }

    @Override
    public int getDeviceNotificationType(BluetoothGattCharacteristic c) {
        return 0;
    }

    @Override
    public byte[] getDeviceNotificationData(BluetoothGattCharacteristic c) {
        // A new empty array is returned on each call.
        return new byte[0];
    }

    @Override
    public UUID[] getRequiredServices() {
        // An empty array, so no service has to be present.
        return new UUID[0];
    }

    @Override
    public boolean isReadingCharacteristicForSensor(BluetoothGattCharacteristic c, int sensorIndex) {
        return false;
    }

    @Override
    public void setTemperatureDisplayUnit(Device.Unit unit) {
    }
}

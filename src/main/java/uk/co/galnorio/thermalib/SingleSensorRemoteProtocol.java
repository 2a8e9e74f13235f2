/*
 * Decodes a device on the same private sensor service, but reads each sensor's type from that
 * sensor's own user-settings characteristic rather than from the instrument settings.
 * bindCharacteristics pairs settings and reading characteristics by index, so the two lists stay
 * aligned and their size gives the sensor count. The instrument settings value supplies the
 * display unit in byte 0 and the second sensor's enable flag in byte 5. Readings are returned
 * without range clamping or enable checks, only the invalid marker maps to -9999, and only
 * notification codes 1 to 3 are recognised.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/* default */ class SingleSensorRemoteProtocol extends BLEProtocolDelegate implements BLEProtocolDelegate.ProtocolBinder {
    /**
     * A reading that begins with four 0xFF bytes is treated as invalid.
     */
    private static final byte[] INVALID_VALUE = {-1, -1, -1, -1};

    private BluetoothGattCharacteristic instrumentSettingsCharacteristic;
    private BluetoothGattCharacteristic commandsNotificationCharacteristic;

    /**
     * Position i in each list holds sensor i's characteristic, because the bind loop appends to
     * both together.
     */
    private List<BluetoothGattCharacteristic> readingCharacteristics = new ArrayList<>();
    private List<BluetoothGattCharacteristic> userSettingsCharacteristics = new ArrayList<>();

    private final CharacteristicDef sensor1ReadingSpec = addDefinition("Sensor 1 Reading",
            privateServiceUuid, "45544942-4c55-4554-4845-524db87ad701", CharacteristicDef.READ | CharacteristicDef.NOTIFY);
    private final CharacteristicDef sensor2ReadingSpec = addDefinition("Sensor 2 Reading",
            privateServiceUuid, "45544942-4c55-4554-4845-524db87ad703", CharacteristicDef.READ | CharacteristicDef.NOTIFY);

    private final CharacteristicDef commandsNotificationSpec = addDefinition("Commands+Notifications",
            privateServiceUuid, "45544942-4c55-4554-4845-524db87ad705", CharacteristicDef.READ | CharacteristicDef.WRITE  | CharacteristicDef.NOTIFY);

    private final CharacteristicDef sensor1UserRemoteSettingsSpec = addDefinition("Sensor 1 User RemoteSettings",
            privateServiceUuid, "45544942-4c55-4554-4845-524db87ad707", CharacteristicDef.READ | CharacteristicDef.WRITE);
    private final CharacteristicDef sensor2UserRemoteSettingsSpec = addDefinition("Sensor 2 User RemoteSettings",
            privateServiceUuid, "45544942-4c55-4554-4845-524db87ad708", CharacteristicDef.READ | CharacteristicDef.WRITE);
    private final CharacteristicDef instrumentRemoteSettingsSpec = addDefinition("Instrument RemoteSettings",
            privateServiceUuid, "45544942-4c55-4554-4845-524db87ad709", CharacteristicDef.READ | CharacteristicDef.WRITE);

    /**
     * Paired by index so the bind loop fetches each sensor's settings and reading characteristics
     * together.
     */
    private final CharacteristicDef[] userSettingsSpecs = {sensor1UserRemoteSettingsSpec, sensor2UserRemoteSettingsSpec};
    private final CharacteristicDef[] readingSpecs      = {sensor1ReadingSpec, sensor2ReadingSpec};

    private final UUID[] requiredServices = {privateServiceUuid};

    SingleSensorRemoteProtocol(BleDevice dataSource) {
        super(dataSource);
        // The field initializers that register definitions run after super returns and before this
        // line, so applyDefinitions sees all six.
        applyDefinitions();
    }

    public void bindCharacteristics(BluetoothGatt gatt) {
        instrumentSettingsCharacteristic          = addCharacteristic(gatt, instrumentRemoteSettingsSpec);
        commandsNotificationCharacteristic        = addCharacteristic(gatt, commandsNotificationSpec);

        // A reading characteristic is bound only when the matching settings characteristic exists.
        // If only the first is found, each list holds one entry and getMaxSensorCount returns 1.
        for (int i = 0; i < userSettingsSpecs.length; i++) {
            final BluetoothGattCharacteristic sensorCharacteristic = addCharacteristic(gatt, userSettingsSpecs[i]);
            if (sensorCharacteristic != null) {
                userSettingsCharacteristics.add(sensorCharacteristic);
                readingCharacteristics.add(addCharacteristic(gatt, readingSpecs[i]));
            }
        }
    }

    @Override
    public boolean isReadingCharacteristicForSensor(BluetoothGattCharacteristic characteristic, int sensorIndex) {
        // indexOf returns -1 for an unknown characteristic, so no index of 0 or more matches it.
        return readingCharacteristics.indexOf(characteristic) == sensorIndex;
    }

    @Override
    public int getMaxSensorCount() {
        return userSettingsCharacteristics.size();
    }

    @Override
    public Sensor.Type getType(int sensorIndex) {
        Sensor.Type type = Sensor.Type.INPUT_TYPE_UNKNOWN;
        // The size check skips sensors whose settings characteristic was not found. The type code
        // is byte 15 of the sensor's own settings, so 16 bytes must be readable. Only code 1 maps
        // to K thermocouple; every other code stays unknown.
        if (isValidSensorIndex(sensorIndex) && userSettingsCharacteristics.size() > sensorIndex) {
            BluetoothGattCharacteristic userSensor = userSettingsCharacteristics.get(sensorIndex);
            if (checkReadable(userSensor, 16))
                if (userSensor.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 15) == 1) {
                    type = Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE;
                }
        }
        return type;
    }

    @Override
    public float getSensorReading(int sensorIndex) {
        // Only the position is checked here, not range or enabled state: the index must address a
        // bound reading characteristic, as List.get rejects any other. A value shorter than four
        // bytes or starting with the invalid marker returns -9999.
        final BluetoothGattCharacteristic readingCharacteristic = readingCharacteristics.get(sensorIndex);
        if (checkReadable(readingCharacteristic, 4)) {
            final byte[] value = readingCharacteristic.getValue();
            if (!TransportUtils.regionMatches(value, 0, INVALID_VALUE, 0, INVALID_VALUE.length)) {
                return getFloatValue(readingCharacteristic, 0);
            }
        }
        return -9999.0f;
    }

    @Override
    public boolean isSensorEnabled(int sensorIndex) {
        // Sensor 0 always counts as enabled. Sensor 1 needs byte 5 of the instrument settings
        // equal to 1 with six bytes readable, and indices above 1 give false.
        return sensorIndex == 0 || (sensorIndex <= 1 && checkReadable(instrumentSettingsCharacteristic, 6) && instrumentSettingsCharacteristic.getValue()[5] == 1);
    }

    @Override
    public boolean isDeviceNotificationCharacteristic(final BluetoothGattCharacteristic characteristic) {
        return characteristic == commandsNotificationCharacteristic;
    }

    @Override
    public Device.Unit getTemperatureDisplayUnit() {
        Device.Unit result = Device.Unit.CELSIUS;
        if (checkReadable(instrumentSettingsCharacteristic, 1)) {
            final byte[] value = instrumentSettingsCharacteristic.getValue();
            // A byte 0 of 1 selects Fahrenheit; any other value, or an unreadable characteristic,
            // keeps Celsius.
            if (value[0] == 1)
                result = Device.Unit.FAHRENHEIT;
        }
        return result;
    }

    @Override
    public int getDeviceNotificationType(BluetoothGattCharacteristic characteristic) {
        int result = 0;
        if (characteristic == commandsNotificationCharacteristic) {
            // The unsigned 16-bit little-endian code passes through only for 1 to 3. Code 0, any
            // other code, and any other characteristic all give 0.
            switch (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0)) {
                case 1:
                    result = 1;
                    break;
                case 2:
                    result = 2;
                    break;
                case 3:
                    result = 3;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    @Override
    public byte[] getDeviceNotificationData(BluetoothGattCharacteristic characteristic) {
        return ByteArrays.DEFAULT;
    }


    @Override
    public UUID[] getRequiredServices() {
        return requiredServices;
    }

    @Override
    public void setTemperatureDisplayUnit(Device.Unit unit) {
        // 255 marks a unit with no device code, so only 0 or 1 is written.
        int value = 255;
        switch (unit) {
            case CELSIUS:
                value = 0;
                break;
            case FAHRENHEIT:
                value = 1;
                break;
        }
        if (value <= 1) {
            // Byte 0 of the cached value is changed in place and the rest is written back
            // unchanged, so a value must already have been read.
            byte[] data = instrumentSettingsCharacteristic.getValue();
            data[0] = (byte) value;
            instrumentSettingsCharacteristic.setValue(data);
            refreshCharacteristic(instrumentSettingsCharacteristic);
        }
    }

    private boolean isValidSensorIndex(int sensorIndex) {
        // Only 0 and 1 are accepted, one per pair of sensor definitions.
        return sensorIndex >= 0 && sensorIndex < 2;
    }

    @Override
    public void setCharacteristics(BluetoothGatt gatt) {
        // Binding runs before enableNotifications so the characteristics it adds exist when
        // notifications are turned on.
        bindCharacteristics(gatt);
        enableNotifications();
    }
}

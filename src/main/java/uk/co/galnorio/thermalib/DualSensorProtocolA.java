/*
 * Decodes a two-sensor thermometer's private GATT service into sensor types, readings, enable
 * flags, display unit and notification codes. Definitions are registered at construction, then
 * setCharacteristics fills the characteristic fields and the parallel reading and settings lists.
 * Every reader works from the cached bytes of those characteristics. The instrument settings value
 * is shared state for several methods: byte 0 holds the unit, byte 5 the second sensor's enable
 * flag and byte 6 both type codes. Readings that are missing, marked invalid or outside the
 * current type's range come back as -9999.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/* default */ class DualSensorProtocolA extends BLEProtocolDelegate implements BLEProtocolDelegate.ProtocolBinder {
    /**
     * A reading whose first four bytes are all 0xFF is treated as invalid; getSensorReading checks
     * for this before decoding the float.
     */
    private static final byte[] INVALID_VALUE = {-1, -1, -1, -1};

    private BluetoothGattCharacteristic instrumentSettingsCharacteristic;
    private BluetoothGattCharacteristic trimSettingsCharacteristic;
    private BluetoothGattCharacteristic commandsNotificationCharacteristic;

    static {
        Charset charset = StandardCharsets.UTF_8;
    }

    /**
     * These lists are parallel: position i holds sensor i's reading and user-settings
     * characteristics, because bindCharacteristics appends to both together.
     */
    private List<BluetoothGattCharacteristic> readingCharacteristics = new ArrayList<>();
    private List<BluetoothGattCharacteristic> userSettingsCharacteristics = new ArrayList<>();

    final CharacteristicDef sensor1ReadingSpec = addDefinition("Sensor 1 Reading",
            privateServiceUuid, "45544942-4c55-4554-4845-524db87ad701", CharacteristicDef.READ | CharacteristicDef.NOTIFY);
    final CharacteristicDef sensor2ReadingSpec = addDefinition("Sensor 2 Reading",
            privateServiceUuid, "45544942-4c55-4554-4845-524db87ad703", CharacteristicDef.READ | CharacteristicDef.NOTIFY);

    final CharacteristicDef commandsNotificationSpec = addDefinition("Commands+Notifications",
            privateServiceUuid, "45544942-4c55-4554-4845-524db87ad705", CharacteristicDef.READ | CharacteristicDef.WRITE  | CharacteristicDef.NOTIFY);

    final CharacteristicDef sensor1UserSettingsSpec = addDefinition("Sensor 1 User Settings",
            privateServiceUuid, "45544942-4c55-4554-4845-524db87ad707", CharacteristicDef.READ | CharacteristicDef.WRITE);
    final CharacteristicDef sensor2UserSettingsSpec = addDefinition("Sensor 2 User Settings",
            privateServiceUuid, "45544942-4c55-4554-4845-524db87ad708", CharacteristicDef.READ | CharacteristicDef.WRITE);
    final CharacteristicDef instrumentSettingsSpec = addDefinition("Instrument Settings",
            privateServiceUuid, "45544942-4c55-4554-4845-524db87ad709", CharacteristicDef.READ | CharacteristicDef.WRITE);
    final CharacteristicDef trimSettingsSpec = addDefinition("TrimSettings",
            privateServiceUuid, "45544942-4c55-4554-4845-524db87ad70a", CharacteristicDef.READ | CharacteristicDef.WRITE);


    /**
     * The two arrays are paired by index so the bind loop fetches sensor i's settings and reading
     * characteristics together.
     */
    final CharacteristicDef[] userSettingsSpecs = {sensor1UserSettingsSpec, sensor2UserSettingsSpec};
    final CharacteristicDef[] readingSpecs  = {sensor1ReadingSpec, sensor2ReadingSpec};


    private final UUID[] requiredServices ={privateServiceUuid};

    DualSensorProtocolA(BleDevice dataSource) {
        super(dataSource);
        // Field initializers have already called addDefinition by this point, since they run after
        // super returns, so applyDefinitions sees all seven definitions.
        applyDefinitions();
    }

    @Override
    public void setCharacteristics(BluetoothGatt gatt) {
        bindCharacteristics(gatt);
        // Binding comes first so the characteristics it adds exist when enableNotifications runs.
        enableNotifications();
    }

    private float clampReading(float reading, String op, int sensorIndex) {
        final Sensor.Range range = getType(sensorIndex).getRange();
        // Any reading outside the range of the sensor's current type becomes the -9999 sentinel,
        // while -9999 itself passes through. For example, with a range of 0 to 100, 150 returns
        // -9999 and 42.5 is returned as is.
        boolean clamp = (reading < range.low || reading > range.high) && reading != -9999;
        return clamp ? -9999 : reading;
    }


    public void bindCharacteristics(BluetoothGatt gatt) {
        instrumentSettingsCharacteristic = addCharacteristic(gatt, instrumentSettingsSpec);
        trimSettingsCharacteristic = addCharacteristic(gatt, trimSettingsSpec);
        commandsNotificationCharacteristic = addCharacteristic(gatt, commandsNotificationSpec);
        // A sensor counts as present only when its user-settings characteristic is found, and its
        // reading characteristic is then appended at the same position. If sensor 2's settings are
        // absent, each list gets one entry and getMaxSensorCount returns 1.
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
        // indexOf gives -1 for a characteristic that is not in the list, so any index of 0 or more
        // yields false.
        return readingCharacteristics.indexOf(characteristic) == sensorIndex;
    }

    @Override
    public int getMaxSensorCount() {
        return userSettingsCharacteristics.size();
    }

    @Override
    public Sensor.Type getType(int sensorIndex) {
        Sensor.Type type = Sensor.Type.INPUT_TYPE_UNKNOWN;
        // Byte 6 holds both type codes, so the value must be readable to seven bytes. Sensor 0
        // takes the low four bits and sensor 1 the high four. A byte of 0x21 gives sensor 0 code 1
        // (K thermocouple) and sensor 1 code 2 (fixed K thermocouple). Any other code, or an index
        // outside 0 to 1, stays unknown.
        if (isValidSensorIndex(sensorIndex) && checkReadable(instrumentSettingsCharacteristic, 7)) {
            int code = instrumentSettingsCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
            if (sensorIndex == 1)
                code = code >> 4;
            switch (code & 0x0F) {
                case 1 :
                    type = Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE;
                    break;
                case 2 :
                    type = Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE_FIXED;
                    break;
            }
        }
        return type;
    }

    /**
     * Returns -9999 for a bad index, an unbound or disabled sensor, a value shorter than four
     * bytes, or the invalid marker. Otherwise it returns the float at offset 0 after clamping.
     */
    @Override
    public float getSensorReading(int sensorIndex) {
        // The index is also checked against the list size, since the device may expose fewer
        // sensors than the index allows.
        if (isValidSensorIndex(sensorIndex) && sensorIndex < readingCharacteristics.size() && isSensorEnabled(sensorIndex)) {
            final BluetoothGattCharacteristic readingCharacteristic = readingCharacteristics.get(sensorIndex);
            if (checkReadable(readingCharacteristic, 4)) {
                final byte[] value = readingCharacteristic.getValue();
                if (!TransportUtils.regionMatches(value, 0, INVALID_VALUE, 0, INVALID_VALUE.length)) {
                    final float reading = getFloatValue(readingCharacteristic, 0);
                    // Clamping calls getType, so the range of whatever type byte 6 currently
                    // reports decides whether the value survives.
                    return clampReading(reading, "Reading", sensorIndex);
                }
            }
        }
        return -9999.0f;
    }

    @Override
    public boolean isSensorEnabled(int sensorIndex) {
        // Sensor 0 always counts as enabled. Sensor 1 is enabled only when byte 5 of the
        // instrument settings is 1, which needs six readable bytes; indices above 1 give false.
        return sensorIndex == 0 || (sensorIndex <= 1 && checkReadable(instrumentSettingsCharacteristic, 6) && instrumentSettingsCharacteristic.getValue()[5] == 1);
    }

    @Override
    public boolean isDeviceNotificationCharacteristic(final BluetoothGattCharacteristic characteristic) {
        // Identity comparison against the bound commands characteristic.
        return characteristic == commandsNotificationCharacteristic;
    }

    @Override
    public Device.Unit getTemperatureDisplayUnit() {
        Device.Unit result = Device.Unit.CELSIUS;
        if (checkReadable(instrumentSettingsCharacteristic, 1)) {
            final byte[] value = instrumentSettingsCharacteristic.getValue();
            // Byte 0 equal to 1 selects Fahrenheit. Any other byte, or settings not yet readable,
            // leaves Celsius.
            if (value[0] == 1)
                result = Device.Unit.FAHRENHEIT;
        }
        return result;
    }

    @Override
    public int getDeviceNotificationType(BluetoothGattCharacteristic characteristic) {
        int result = 0;
        if (characteristic == commandsNotificationCharacteristic) {
            // The first two bytes are read as one unsigned 16-bit little-endian code. Codes 0 to 4
            // are returned unchanged, code 5 asks the data source to refresh and returns 8, and
            // any other code returns 6. A characteristic other than the commands one returns 0.
            switch (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0)) {
                case 0:
                    break;
                case 1:
                    result = 1;
                    break;
                case 2:
                    result = 2;
                    break;
                case 3:
                    result = 3;
                    break;
                case 4:
                    result = 4;
                    break;
                case 5:
                    dataSource.refresh();
                    result = 8;
                    break;
                default:
                    result = 6;
                    break;
            }
        }
        return result;
    }

    @Override
    public byte[] getDeviceNotificationData(BluetoothGattCharacteristic characteristic) {
        // No payload is decoded; the same ByteArrays constant is returned for any characteristic.
        return ByteArrays.DEFAULT;
    }


    @Override
    public UUID[] getRequiredServices() {
        // Only the private service is demanded, and the same array instance is returned on each
        // call.
        return requiredServices;
    }

    @Override
    public void setTemperatureDisplayUnit(Device.Unit unit) {
        // 255 marks a unit with no device code, and only 0 for Celsius or 1 for Fahrenheit passes
        // the check below.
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
            byte[] data = instrumentSettingsCharacteristic.getValue();
            // With no cached value yet, a one-byte buffer is used, so only the unit byte is sent.
            // Otherwise the rest of the cached settings bytes are written back unchanged.
            if  (data == null || data.length < 1)
                data = new byte[1];
            data[0] = (byte) value;
            instrumentSettingsCharacteristic.setValue(data);
            // The new bytes are set on the cached characteristic first, and then it is handed to
            // refreshCharacteristic.
            refreshCharacteristic(instrumentSettingsCharacteristic);
        }
    }

    private boolean isValidSensorIndex(int sensorIndex) {
        // Only 0 and 1 are accepted, matching the two pairs of sensor definitions.
        return sensorIndex >= 0 && sensorIndex < 2;
    }
}

package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.TimeZone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Provides common patterns required to interact with the various supported BLE
 * comms protocols (e.g. access to device information and retrieval of basic
 * temperature sensor readings).
 */
abstract class BLEProtocolDelegate {
    static {
        // Runs once when the class loads. The returned zone is discarded, so the only effect is
        // that the time zone data for UTC is loaded.
        TimeZone.getTimeZone("UTC");
    }

    /**
     * Abstraction for binding to the GATT services of a device.
     */
    interface Binder {
        void setCharacteristics(BluetoothGatt gatt);
        UUID[] getRequiredServices();
    }

    /**
     * Abstraction specifically for devices that provide temperature sensor
     * readings.
     */
    interface ProtocolBinder extends Binder {
        int getDeviceNotificationType(BluetoothGattCharacteristic characteristic);
        byte[] getDeviceNotificationData(BluetoothGattCharacteristic characteristic);
        boolean isDeviceNotificationCharacteristic(BluetoothGattCharacteristic ch);

        /**
         * Is the given characterisitc used for communication regarding readings
         * belonging to this sensor? May also be used for general communications
         * not specifically associated witn this sensor i.e. pointing at shared
         * resources which also affect this sensor.
         */
        boolean isReadingCharacteristicForSensor(BluetoothGattCharacteristic ch, int sensorIndex);
        boolean isSensorEnabled(int sensorIndex);
        int getMaxSensorCount();
        Sensor.Type getType(int sensorIndex);
        float getSensorReading(int sensorIndex);
        void setTemperatureDisplayUnit(Device.Unit unit);
        Device.Unit getTemperatureDisplayUnit();
    }

    /**
     * Abstraction for a device that provides more than temperature sensor
     * readings.
     */
    interface BaseBinder extends Binder {
        String getSerialNumber();
        String getModelNumber();
        int getBatteryLevel();
        boolean isBatteryNotificationCharacteristic(BluetoothGattCharacteristic ch);
        int checkUpgrade(BluetoothGattCharacteristic ch);
    }

    // For querying characteristics (services???) by name.
    private HashMap<UUID, String> uuidNames;
    private final UUID cccdUuid;
    /**
     * This field initialiser runs before the constructor body, so registerUuid may find uuidNames
     * still null. That is why registerUuid creates the map lazily.
     */
    protected final UUID privateServiceUuid = registerUuid("ETI Private Service", "45544942-4c55-4554-4845-524db87ad700");

    BleDevice dataSource;

    // Constructor initialisation helper member. This is to provide a way to add
    // items into applyDefinitions() while still remaining generic with regard
    // to discovered characteristic lookup (it will be up to subclasses to call
    // applyDefinitions() to 'store' the results of the subclass-specific lookups
    private List<CharacteristicDef> characteristicDefs = new ArrayList<>();

    // A list of gatt characeristic objects which are required by the protocol.
    private List<BluetoothGattCharacteristic> characteristics;

    BLEProtocolDelegate(BleDevice dataSource) {
        // Runs after the field initialisers have already added the private service name to
        // uuidNames.
        cccdUuid = registerUuid("CCCD", "00002902-0000-1000-8000-00805f9b34fb");

        // Should these all just be arrays? -- I guess it depends how much we
        // want to assert basic requirements on this basic layer.
        this.characteristics = new ArrayList<>();
        // Keeps the map built lazily during field initialisation, so the names registered
        // earlier stay in uuidNames.
        if (this.uuidNames == null) {
            this.uuidNames = new HashMap<>();
        }

        this.dataSource = dataSource;
    }

    protected void applyDefinitions() {
        // Subclasses must call this after all addDefinition calls, since it hands over the
        // definitions and names collected so far.
        dataSource.addCharacteristicInfos(characteristicDefs, uuidNames);
    }

    /**
     * Characteristics from getDescriptorCharacteristics get the notify bit (1) and those from
     * getReadingCharacteristics get the indicate bit (2). A characteristic in both sets is written
     * twice, and the second write ORs in the bit kept by the first.
     */
    void enableNotifications() {
        // 1 = notification flag, 2 = indication flag of the CCCD.
        setNotificationFlags(dataSource.getDescriptorCharacteristics(), 1);

        setNotificationFlags(dataSource.getReadingCharacteristics(), 2);
    }

    Collection<BluetoothGattCharacteristic> getCharacteristics() {
        return characteristics;
    }

    /**
     * The new flag is ORed into the first CCCD byte and the second byte is kept, so bits already
     * set stay set. For example, a stored value of {1, 0} with flag 2 becomes {3, 0}. A
     * characteristic without a CCCD is skipped.
     */
    private void setNotificationFlags(Set<BluetoothGattCharacteristic> chrSet, int flag) {
        for (BluetoothGattCharacteristic ch : chrSet) {
            BluetoothGattDescriptor desc = ch.getDescriptor(cccdUuid);

            if (desc != null) {
                byte[] flagsArr = desc.getValue();
                byte[] newFlagsArr = null;

                if (flagsArr != null) {
                    // This assumes any stored value has at least two bytes; a shorter array throws
                    // here.
                    newFlagsArr = new byte[] { (byte)(flagsArr[0] | flag), flagsArr[1] };
                }
                else {
                    // With no cached value, the descriptor is assumed to be all zeros apart from
                    // the new flag.
                    newFlagsArr = new byte[] { (byte)flag, 0 };
                }

                desc.setValue(newFlagsArr);

                writeDescriptorAsync(desc);
            }
        }
    }

    /**
     * The read is queued straight after the write, so it fetches the value as the device holds it
     * after the write.
     */
    private void writeAndRead(BluetoothGattCharacteristic ch) {
        dataSource.getCommandQueue().writeCharacteristic(ch);
        dataSource.getCommandQueue().readCharacteristic(ch);
    }

    protected float getFloatValue(BluetoothGattCharacteristic ch, int offset) {
        // The 32 bits are read as an unsigned little-endian integer and then reinterpreted as an
        // IEEE-754 float, so no numeric conversion happens. For example, 0x3F800000 gives 1.0f.
        int i = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset);
        return Float.intBitsToFloat(i);
    }

    protected void refreshCharacteristic(BluetoothGattCharacteristic chr) {
        writeAndRead(chr);
    }

    protected UUID registerUuid(String name, String uuidStr) {
        UUID u = UUID.fromString(uuidStr);

        if (uuidNames == null) {
            uuidNames = new HashMap<>();
        }

        uuidNames.put(u, name);

        return u;
    }

    protected CharacteristicDef addDefinition(String name, UUID serviceUuid, String characteristicUuid, int length) {
        CharacteristicDef info = new CharacteristicDef(name, serviceUuid, UUID.fromString(characteristicUuid), length);

        characteristicDefs.add(info);

        return info;
    }

    /**
     * Characteristics the device lacks are not added to the list, and the caller gets null.
     */
    protected BluetoothGattCharacteristic addCharacteristic(BluetoothGatt gatt, CharacteristicDef def) {
        BluetoothGattCharacteristic chr = dataSource.findCharacteristic(gatt, def);
        if (chr != null) {
            characteristics.add(chr);
        }
        return chr;
    }

    /**
     * An integer identifying the protocol implied by the provided protocol
     * string. The implication is only one of the protocol and assumes nothing
     * about the exact device to which the protocol string corresponds.
     */
    static int protocolVersionCode(String protocolString) {
        // Matching is exact and case-sensitive. Any unrecognised string gives -2, and a null
        // argument throws.
        if (       protocolString.equals("Dev10")) return 2;
        else if (  protocolString.equals("1.0"))   return 3;
        else if (  protocolString.equals("1.1"))   return 4;
        else if (  protocolString.equals("Dev9"))  return 1;
        return -2;
    }

    protected String readString(BluetoothGattCharacteristic chr) {
        // Returns an empty string when the characteristic is missing or fails the length check. A
        // minLen of -1 is passed to checkMinLength for the length test.
        return (   chr != null
                && checkReadable(chr, -1))
                ? chr.getStringValue(0) : "";
    }

    protected boolean checkReadable(BluetoothGattCharacteristic ch, int minLen) {
        return dataSource.checkMinLength(ch, minLen);
    }

    private void writeDescriptorAsync(BluetoothGattDescriptor desc) {
        dataSource.getCommandQueue().writeDescriptor(desc);
    }
}

/*
 * Maps the standard Bluetooth Device Information and Battery services onto the base protocol
 * delegate, exposing the serial, model and revision strings and the battery level. Field
 * initializers register the service UUIDs and characteristic definitions with the base class, and
 * the constructor then applies them. Later, setCharacteristics binds each definition to the
 * connected GATT and enables notifications. Each getter decodes the value currently cached on its
 * bound characteristic, so its result depends on a read or notification having filled that value.
 * checkUpgrade is called with each updated characteristic and keeps the two revision strings it
 * needs across calls.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Collection;
import java.util.UUID;

/* default */ class DeviceInfoProtocol extends BLEProtocolDelegate implements BLEProtocolDelegate.BaseBinder, BLEProtocolDelegate.Binder {

    /**
     * These references are set by bindCharacteristics and are null before it runs; getBatteryLevel
     * is the only reader here that tests for null itself.
     */
    private BluetoothGattCharacteristic serialNumberCharacteristic;
    private BluetoothGattCharacteristic modelNumberCharacteristic;
    private BluetoothGattCharacteristic manufacturerCharacteristic;
    private BluetoothGattCharacteristic hardwareRevisionCharacteristic;
    private BluetoothGattCharacteristic firmwareRevisionCharacteristic;
    private BluetoothGattCharacteristic softwareRevisionCharacteristic;
    private BluetoothGattCharacteristic batteryLevelCharacteristic;

    /**
     * These are cached by checkUpgrade, and null means that revision has not been received yet.
     */
    private String softwareRevision = null;
    private String hardwareRevision = null;

    private final UUID genericAccessServiceId    = registerUuid("Generic Access Service",    "00001800-0000-1000-8000-00805f9b34fb");
    private final UUID genericAttributeServiceId = registerUuid("Generic Attribute Service", "00001801-0000-1000-8000-00805f9b34fb");
    private final UUID batteryServiceId          = registerUuid("Battery Service",           "0000180f-0000-1000-8000-00805f9b34fb");
    private final UUID deviceInformationServiceId= registerUuid("Device Information Service","0000180a-0000-1000-8000-00805f9b34fb");

    private final CharacteristicDef serialNumberSpec    = addDefinition("Serial Number",         deviceInformationServiceId, "00002a25-0000-1000-8000-00805f9b34fb", CharacteristicDef.READ );
    private final CharacteristicDef modelNumberSpec     = addDefinition("Model Number",          deviceInformationServiceId, "00002a24-0000-1000-8000-00805f9b34fb", CharacteristicDef.READ );
    private final CharacteristicDef manufacturerSpec    = addDefinition("Manufacturer name",     deviceInformationServiceId, "00002a29-0000-1000-8000-00805f9b34fb", CharacteristicDef.READ );
    private final CharacteristicDef hardwareRevisionSpec= addDefinition("Hardware Revision",     deviceInformationServiceId, "00002a27-0000-1000-8000-00805f9b34fb", CharacteristicDef.READ );
    private final CharacteristicDef firmwareRevisionSpec= addDefinition("Firmware Revision",     deviceInformationServiceId, "00002a26-0000-1000-8000-00805f9b34fb", CharacteristicDef.READ );
    private final CharacteristicDef softwareRevisionSpec= addDefinition("Software Revision",     deviceInformationServiceId, "00002a28-0000-1000-8000-00805f9b34fb", CharacteristicDef.READ );
    private final CharacteristicDef batteryLevelSpec    = addDefinition("Battery Level",         batteryServiceId,           "00002a19-0000-1000-8000-00805f9b34fb", CharacteristicDef.READ | CharacteristicDef.NOTIFY );

    /**
     * All four services are demanded, including the two generic ones for which no characteristic
     * is bound here.
     */
    private final UUID[] requiredServices = {
            genericAccessServiceId,
            genericAttributeServiceId,
            batteryServiceId,
            deviceInformationServiceId
    };

    DeviceInfoProtocol(BleDevice dataSource) {
        super(dataSource);
        // applyDefinitions must stay in the constructor body. The field initializers that call
        // addDefinition run only after super returns, so every definition above is registered by
        // the time this line executes.
        applyDefinitions();
    }

    @Override
    public void setCharacteristics(BluetoothGatt gatt) {
        // bindCharacteristics runs first so the characteristics it adds are in place when
        // enableNotifications is called.
        bindCharacteristics(gatt);
        enableNotifications();
    }

    public void bindCharacteristics(BluetoothGatt gatt) {
        // Each call overwrites its field, so binding against a new GATT replaces all earlier
        // references.
        serialNumberCharacteristic = addCharacteristic(gatt, serialNumberSpec);
        modelNumberCharacteristic = addCharacteristic(gatt, modelNumberSpec);
        manufacturerCharacteristic = addCharacteristic(gatt, manufacturerSpec);
        hardwareRevisionCharacteristic = addCharacteristic(gatt, hardwareRevisionSpec);
        firmwareRevisionCharacteristic = addCharacteristic(gatt, firmwareRevisionSpec);
        softwareRevisionCharacteristic = addCharacteristic(gatt, softwareRevisionSpec);
        batteryLevelCharacteristic = addCharacteristic(gatt, batteryLevelSpec);
    }

    @Override
    public boolean isBatteryNotificationCharacteristic(final BluetoothGattCharacteristic characteristic) {
        // This is an identity comparison, so only the exact object bound from the GATT matches.
        return characteristic == batteryLevelCharacteristic;
    }
    @Override
    public String getSerialNumber() {
        return readString(serialNumberCharacteristic);
    }
    public String getHardwareRevision() {
        return readString(hardwareRevisionCharacteristic);
    }
    public String getSoftwareRevision() {
        return readString(softwareRevisionCharacteristic);
    }

    @Override
    public String getModelNumber() {
        return readString(modelNumberCharacteristic);
    }

    @Override
    public UUID[] getRequiredServices() {
        return requiredServices;
    }


    @Override
    public int checkUpgrade(BluetoothGattCharacteristic characteristic) {
        // Remember each revision as its characteristic is updated.
        if (characteristic == hardwareRevisionCharacteristic)
            hardwareRevision = getHardwareRevision();
        else if (characteristic == softwareRevisionCharacteristic)
            softwareRevision = getSoftwareRevision();

        // The version code comes from the hardware revision alone, and the software revision only
        // gates the result. A hardware update on its own returns -1. A later software update then
        // returns protocolVersionCode of the cached hardware string, as does every update after
        // that.
        return (hardwareRevision != null && softwareRevision != null) ? protocolVersionCode(hardwareRevision) : -1;
    }

    @Override
    public int getBatteryLevel() {
        // The level is the first byte read as unsigned 8-bit, so 0 to 255. An unbound or too-short
        // characteristic gives 0, the same value as an empty battery.
        return (batteryLevelCharacteristic != null && checkReadable(batteryLevelCharacteristic, 1))
                ? batteryLevelCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) : 0;
    }

    @Override
    public Collection<BluetoothGattCharacteristic> getCharacteristics() {
        // Returns the base class's collection unchanged.
        return super.getCharacteristics();
    }
}

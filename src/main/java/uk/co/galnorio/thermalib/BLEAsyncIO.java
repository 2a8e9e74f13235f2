package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Sends read and write requests to the BLE stack.
 */
interface BLEAsyncIO {
    /**
     * Each call only queues a request with the BLE stack; results arrive later through the stack's
     * callbacks.
     */
    void readCharacteristic(BluetoothGattCharacteristic characteristic);
    void writeCharacteristic(BluetoothGattCharacteristic characteristic);
    void writeDescriptor(BluetoothGattDescriptor descriptor);
}

/*
 * Checks the library's path from scan to live readings entirely inside Robolectric, in three
 * phases that share one events list filled by the registered callbacks. Advertisements are fed
 * straight into the library's scan callback and the main looper's clock is advanced to end the
 * scan. The connected probe's GATT table is built before the connection is announced, and
 * characteristic changes are then pushed through the GATT callback. Each phase clears the events
 * list first, so every assertion covers only its own phase.
 */
package uk.co.galnorio.thermalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Drives the library as the app does (scan on transport 1, connect, listen through registered
 * callbacks) over Robolectric's Bluetooth LE shadows, with the probe's GATT table built here.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermaLibBleTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void scanConnectAndProbeEventsReachCallbacks() throws ThermaLibException {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow package manager reports Bluetooth LE support only once this feature is set,
        // and the adapter must also be enabled before scanning.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice probe = adapter.getRemoteDevice(ADDRESS);
        shadowOf(probe).setName("Probe 1");
        // This device is advertised but the test expects it never to be reported, so the device
        // list ends with the probe alone.
        BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");

        final List<String> events = new ArrayList<>();
        ThermaLib lib = ThermaLib.instance(app);
        lib.registerCallbacks(new ThermaLib.ClientCallbacksBase() {
            @Override
            public void onScanComplete(int resultCode, int count) {
                events.add("scan " + resultCode + " " + count);
            }

            @Override
            public void onNewDevice(Device device, long timestamp) {
                events.add("new " + device.getIdentifier());
            }

            @Override
            public void onDeviceReady(Device device, long timestamp) {
                Sensor sensor = device.getSensor(0);
                events.add("ready " + sensor.inCurrentUnits(sensor.getReading()));
            }

            @Override
            public void onDeviceUpdated(Device device, long timestamp) {
                Sensor sensor = device.getSensor(0);
                // The -9999 value is filtered out so that only real temperature changes are
                // recorded; the ready assertion below shows the sensor holds -9999 before any
                // reading arrives.
                if (sensor.getReading() != -9999) {
                    events.add("reading " + sensor.getReading() + " " + sensor.inCurrentUnits(sensor.getReading()));
                }
            }

            @Override
            public void onDeviceNotificationReceived(Device device, int type, byte[] data, long timestamp) {
                events.add("notification " + type);
            }
        }, "test");

        assertTrue(lib.startScanForDevices(1, 5));
        // Getting the single scan callback requires the library to have registered exactly one
        // legacy LE scan callback; the test calls it directly instead of waiting for radio
        // results.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(other, -60, advertisement(0x004C, "Other"));
        scan.onLeScan(probe, -50, advertisement(886, "Probe 1"));
        // Advancing the clock by the same 5 seconds given to the scan lets the scan finish, so the
        // events end with a result code of 0 and a count of 1, after the new-device event.
        idle(5);
        assertEquals(Arrays.asList("new " + ADDRESS, "scan 0 1"), events);
        Device device = lib.getDeviceList().get(0);
        assertEquals(1, lib.getDeviceList().size());
        assertEquals("Probe 1", device.getDeviceName());

        events.clear();
        device.requestConnection();
        // The connection request leaves a GATT object on the shadow device, and the test builds
        // that object's services.
        BluetoothGatt gatt = shadowOf(probe).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        // Services are added before notifyConnection, so service discovery during connection finds
        // the whole table.
        shadowGatt.addDiscoverableService(service(uuid16("1800")));
        shadowGatt.addDiscoverableService(service(uuid16("1801")));
        // The battery level characteristic holds 80, which is what getBatteryLevel is expected to
        // report once the device is ready.
        shadowGatt.addDiscoverableService(service(uuid16("180f"), characteristic(uuid16("2a19"), new byte[] {80})));
        shadowGatt.addDiscoverableService(service(uuid16("180a"),
                characteristic(uuid16("2a27"), "1.0".getBytes(StandardCharsets.US_ASCII)),
                characteristic(uuid16("2a28"), "2.3".getBytes(StandardCharsets.US_ASCII))));
        // The reading characteristic starts at this value, and readiness is expected to report
        // -9999.0 for it.
        BluetoothGattCharacteristic reading = characteristic(privateUuid("01"), new byte[] {-1, -1, -1, -1});
        BluetoothGattCharacteristic commands = characteristic(privateUuid("05"), new byte[] {0, 0});
        // instrument settings: byte 0 = 1 displays Fahrenheit, byte 6 low nibble 1 = type K
        shadowGatt.addDiscoverableService(service(privateUuid("00"), reading, commands,
                characteristic(privateUuid("07"), new byte[16]),
                characteristic(privateUuid("09"), new byte[] {1, 0, 0, 0, 0, 0, 1})));
        shadowGatt.notifyConnection(ADDRESS);
        idle(0);
        assertTrue(device.isReady());
        assertEquals(Device.ConnectionState.CONNECTED, device.getConnectionState());
        assertEquals(80, device.getBatteryLevel());
        assertTrue(events.contains("ready -9999.0"));

        events.clear();
        // The library reads 21.5 as a little-endian float, and because the settings display
        // Fahrenheit, the converted value is 21.5 × 9 / 5 + 32 = 70.7.
        reading.setValue(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(21.5f).array());
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, reading);
        // A change on the commands characteristic is expected to surface as a notification of type
        // 1.
        commands.setValue(new byte[] {1, 0});
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, commands);
        idle(0);
        assertEquals(Arrays.asList("reading 21.5 70.7", "notification 1"), events);
    }

    /**
     * Runs every main-looper task due within the given time, including delayed ones such as the
     * end of the scan.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Advertisement with a local name and manufacturer data under the given id. */
    private static byte[] advertisement(int manufacturerId, String name) {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        // The name structure takes 2 header bytes plus the name, and the manufacturer structure
        // takes 6 bytes; for "Probe 1" the buffer is 2 + 7 + 6 = 15 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(2 + nameBytes.length + 6).order(ByteOrder.LITTLE_ENDIAN);
        // The length byte counts the type byte plus the name (8 for "Probe 1"), and type 0x09
        // marks a complete local name.
        buffer.put((byte) (1 + nameBytes.length)).put((byte) 0x09).put(nameBytes);
        // Type 0xFF marks manufacturer-specific data: a 2-byte little-endian company id followed
        // by two payload bytes, so the length is 5.
        buffer.put((byte) 5).put((byte) 0xFF).putShort((short) manufacturerId).put((byte) 1).put((byte) 2);
        return buffer.array();
    }

    private static UUID uuid16(String shortUuid) {
        // Expands a 16-bit id into the Bluetooth base UUID; for example, 180f is the battery
        // service and 2a19 is battery level.
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    private static UUID privateUuid(String suffix) {
        // The suffix supplies the last byte of the probe's private UUIDs, so "00" is the service
        // and the others are its characteristics.
        return UUID.fromString("45544942-4c55-4554-4845-524db87ad7" + suffix);
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            service.addCharacteristic(c);
        }
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, byte[] value) {
        // Each characteristic is readable and can notify, so the library can both read it during
        // setup and receive its later changes.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        return c;
    }
}

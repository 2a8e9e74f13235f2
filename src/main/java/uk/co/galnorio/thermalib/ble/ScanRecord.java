package uk.co.galnorio.thermalib.ble;

import android.util.SparseArray;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The parts of a Bluetooth LE advertisement that the library reads: the local name and the
 * manufacturer-specific data, keyed by manufacturer id.
 */
public final class ScanRecord {

    private static final int TYPE_SHORT_LOCAL_NAME = 0x08;
    private static final int TYPE_COMPLETE_LOCAL_NAME = 0x09;
    private static final int TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    private final String deviceName;
    private final SparseArray<byte[]> manufacturerData;

    private ScanRecord(String deviceName, SparseArray<byte[]> manufacturerData) {
        this.deviceName = deviceName;
        this.manufacturerData = manufacturerData;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** The data after the two-byte manufacturer id, or null if the record has none for it. */
    public byte[] getManufacturerSpecificData(int manufacturerId) {
        return manufacturerData.get(manufacturerId);
    }

    /**
     * Reads the advertisement's structures (length, type, data); parsing stops at a zero length
     * or at a structure that runs past the end. A null record gives an empty one.
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        String name = null;
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        int pos = 0;
        while (scanRecord != null && pos < scanRecord.length) {
            int length = scanRecord[pos] & 0xFF;
            if (length == 0 || pos + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[pos + 1] & 0xFF;
            int start = pos + 2;
            int end = pos + 1 + length;
            switch (type) {
                case TYPE_SHORT_LOCAL_NAME:
                case TYPE_COMPLETE_LOCAL_NAME:
                    name = new String(scanRecord, start, end - start, StandardCharsets.UTF_8);
                    break;
                case TYPE_MANUFACTURER_SPECIFIC_DATA:
                    if (end - start >= 2) {
                        int id = (scanRecord[start] & 0xFF) | ((scanRecord[start + 1] & 0xFF) << 8);
                        manufacturerData.put(id, Arrays.copyOfRange(scanRecord, start + 2, end));
                    }
                    break;
            }
            pos = end;
        }
        return new ScanRecord(name, manufacturerData);
    }
}

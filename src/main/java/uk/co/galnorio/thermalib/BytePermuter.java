/*
 * permute reverses bytes 0–3 and each pair 4–5 and 6–7 in place, so bytes 0,1,2,3,4,5,6,7 become
 * 3,2,1,0,5,4,7,6; it needs at least eight bytes. Both prefix helpers are idempotent.
 */
package uk.co.galnorio.thermalib;

final class BytePermuter {
    static void permute(byte[] buffer) {
        swapBytes(buffer, 0, 3);
        swapBytes(buffer, 1, 2);
        swapBytes(buffer, 4, 5);
        swapBytes(buffer, 6, 7);
    }

    static String stripDPrefix(String address) {
        return address.startsWith("D") ? address.substring(1) : address;
    }

    static String addDPrefix(String address) {
        return address.startsWith("D") ? address : "D" + address;
    }

    private static void swapBytes(byte[] buffer, int index1, int index2) {
        byte temp = buffer[index2];
        buffer[index2] = buffer[index1];
        buffer[index1] = temp;
    }
}

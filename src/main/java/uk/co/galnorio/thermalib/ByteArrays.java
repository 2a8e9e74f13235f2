package uk.co.galnorio.thermalib;

/** Shared byte arrays. */
final class ByteArrays {
    /** The payload of a device notification that carries no data. */
    static final byte[] DEFAULT = new byte[0];

    private ByteArrays() {
    }
}

package com.dalledor.apps.iform.core.util;

/**
 * Helper class for encoding Base64 data.
 */
public class Base64CoderHelper {

    /**
     * Standard Base64 alphabet: A-Z at 0-25, a-z at 26-51, 0-9 at 52-61, '+' at 62, '/' at 63.
     */
    private static char[] encodeMap = new char[64];
    private static byte[] decodeMap;


    static {
        int i;
        for (i = 0; i <= ('Z' - 'A'); i++) {
            encodeMap[i] = (char) ('A' + i);
        }
        for (int randomSymbols = 0; randomSymbols < ('z' - 'a' + 1); randomSymbols++, i++) {
            encodeMap[i] = (char) ('a' + randomSymbols);
        }
        for (int randomSymbols = 0; randomSymbols < ('9' - '0' + 1); randomSymbols++, i++) {
            encodeMap[i] = (char) ('0' + randomSymbols);
        }
        encodeMap[i++] = '+';
        encodeMap[i] = '/';



        // Reverse lookup for ASCII; -1 marks characters outside the alphabet.
        decodeMap = new byte[128];
        for (i = 0; i < decodeMap.length; i++) {
            decodeMap[i] = -1;
        }
        for (i = 0; i < 64; i++) {
            decodeMap[encodeMap[i]] = (byte) i;
        }
    }

    /**
     * Encodes a byte array into char array
     *
     * @param in the byte array to convert
     * @return a char array
     */
    public static char[] encode(byte[] in) {
        // Throws NullPointerException on null input; empty input gives an empty array.
        return encode(in, in.length);
    }

    /**
     * Encodes a byte array into char array
     *
     * @param in     the byte array to convert
     * @param iLen   the number of bytes to process in in
     * @return a char array
     */
    public static char[] encode(final byte[] in, final int iLen) {
        // Number of significant output chars before padding, e.g. 4 bytes give (16+2)/3 = 6.
        int oDataLen = (iLen * 4 + 2) / 3;
        // Output rounded up to whole 4-char groups, e.g. 4 bytes give 8 chars, "xxxxxx==".
        int oLen = ((iLen + 2) / 3) * 4;
        char[] out = new char[oLen];
        int ip = 0;
        int op = 0;
        while (ip < iLen) {
            int i0 = in[ip++] & 0xff;
            // Missing trailing bytes count as zero so the final group can be split uniformly.
            int i1 = ip < iLen ? in[ip++] & 0xff : 0;
            int i2 = ip < iLen ? in[ip++] & 0xff : 0;
            int o0 = i0 >>> 2;
            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
            int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
            int o3 = i2 & 0x3F;
            out[op++] = encodeMap[o0];
            out[op++] = encodeMap[o1];
            // Positions past the data length become '=' padding rather than encoded zero bits.
            out[op] = op < oDataLen ? encodeMap[o2] : '=';
            op++;
            out[op] = op < oDataLen ? encodeMap[o3] : '=';
            op++;
        }
        return out;
    }


}

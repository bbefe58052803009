/*
 * Stand-in for the Polo pairing library, which no registry serves (see README).
 */
package com.google.polo.encoding;

public class HexadecimalEncoder {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    public String encodeToString(byte[] data) {
        StringBuilder text = new StringBuilder(data.length * 2);
        for (byte b : data) {
            text.append(DIGITS[(b >> 4) & 0xf]).append(DIGITS[b & 0xf]);
        }
        return text.toString();
    }
}

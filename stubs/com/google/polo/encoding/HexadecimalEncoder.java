/*
 * Stand-in for the Polo pairing library, which no registry serves (see README).
 */
package com.google.polo.encoding;

public class HexadecimalEncoder {

    public String encodeToString(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}

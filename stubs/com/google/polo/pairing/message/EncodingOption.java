/*
 * Stand-in for the Polo pairing library, which no registry serves (see README).
 */
package com.google.polo.pairing.message;

public class EncodingOption {

    public enum EncodingType {
        ENCODING_HEXADECIMAL(4);

        private final int mBitsPerSymbol;

        EncodingType(int bitsPerSymbol) {
            mBitsPerSymbol = bitsPerSymbol;
        }
    }

    private final EncodingType mType;
    private final int mSymbolLength;

    public EncodingOption(EncodingType type, int symbolLength) {
        mType = type;
        mSymbolLength = symbolLength;
    }

    /** @return how many bytes the symbols of this encoding carry */
    public int getByteLength() {
        return mSymbolLength * mType.mBitsPerSymbol / 8;
    }
}

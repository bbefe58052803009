/*
 * Stand-in for the Polo pairing library, which no registry serves (see README).
 */
package com.google.polo.pairing;

import com.google.polo.encoding.HexadecimalEncoder;
import com.google.polo.pairing.message.EncodingOption;
import com.google.polo.wire.PoloWireInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * What both ends of a pairing share: the connection, the encodings each role
 * may use.
 */
public abstract class PairingSession {

    private static final HexadecimalEncoder ENCODER = new HexadecimalEncoder();

    protected final PoloWireInterface mProtocol;
    protected final PairingContext mPairingContext;
    protected final List<EncodingOption> mInputEncodings = new ArrayList<>();
    protected final List<EncodingOption> mOutputEncodings = new ArrayList<>();

    protected PairingSession(PoloWireInterface protocol, PairingContext context) {
        mProtocol = protocol;
        mPairingContext = context;
    }

    /** Lets this side enter a code in this encoding. */
    public void addInputEncoding(EncodingOption encoding) {
        mInputEncodings.add(encoding);
    }

    /** Lets this side show a code in this encoding. */
    public void addOutputEncoding(EncodingOption encoding) {
        mOutputEncodings.add(encoding);
    }

    public HexadecimalEncoder getEncoder() {
        return ENCODER;
    }

    public abstract boolean doPair(PairingListener listener);
}

/*
 * Stand-in for the Polo pairing library, which no registry serves (see README).
 * It does not speak the real wire format: the peer names the role this side
 * takes (OUTPUT: show the code, INPUT: enter it), then the code travels as
 * text and the checking side answers OK or FAIL.
 */
package com.google.polo.pairing;

import com.google.polo.exception.PoloException;
import com.google.polo.pairing.PairingListener.LogLevel;
import com.google.polo.wire.PoloWireInterface;

import java.io.IOException;
import java.security.SecureRandom;

public class ServerPairingSession extends PairingSession {

    private static final String ROLE_OUTPUT = "OUTPUT";
    private static final String ROLE_INPUT = "INPUT";
    private static final String OK = "OK";
    private static final String FAIL = "FAIL";

    private final SecureRandom mRandom = new SecureRandom();

    public ServerPairingSession(PoloWireInterface protocol, PairingContext context) {
        super(protocol, context);
    }

    /**
     * Runs one pairing; the caller closes the connection.
     *
     * @return true if both ends agreed on the code
     */
    @Override
    public boolean doPair(PairingListener listener) {
        listener.onSessionCreated(this);
        try {
            listener.onLogMessage(LogLevel.LOG_INFO, "Pairing "
                    + mPairingContext.getLocalCertificate().getSubjectX500Principal().getName()
                    + " with "
                    + mPairingContext.getPeerCertificate().getSubjectX500Principal().getName());
            String role = mProtocol.receiveMessage();
            listener.onLogMessage(LogLevel.LOG_DEBUG, "Peer asks for role " + role);
            if (ROLE_OUTPUT.equals(role) && !mOutputEncodings.isEmpty()) {
                byte[] gamma = new byte[mOutputEncodings.get(0).getByteLength()];
                mRandom.nextBytes(gamma);
                listener.onPerformOutputDeviceRole(this, gamma);
                String code = mProtocol.receiveMessage();
                boolean matches = getEncoder().encodeToString(gamma).equalsIgnoreCase(code);
                mProtocol.sendMessage(matches ? OK : FAIL);
                if (!matches) {
                    throw new PoloException("Wrong code " + code);
                }
            } else if (ROLE_INPUT.equals(role) && !mInputEncodings.isEmpty()) {
                // A listener that enters the code is not stood in for
                listener.onPerformInputDeviceRole(this);
                throw new PoloException("No code was entered");
            } else {
                throw new PoloException("Unsupported role " + role);
            }
            listener.onLogMessage(LogLevel.LOG_INFO, "Pairing succeeded");
            return true;
        } catch (PoloException | IOException e) {
            listener.onLogMessage(LogLevel.LOG_ERROR, "Pairing failed: " + e.getMessage());
            return false;
        } finally {
            listener.onSessionEnded(this);
        }
    }
}

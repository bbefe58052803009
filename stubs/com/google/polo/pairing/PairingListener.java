/*
 * Stand-in for the Polo pairing library, which no registry serves (see README).
 */
package com.google.polo.pairing;

import com.google.polo.exception.PoloException;

public interface PairingListener {

    enum LogLevel {
        LOG_DEBUG, LOG_INFO, LOG_ERROR
    }

    void onSessionCreated(PairingSession session);

    void onSessionEnded(PairingSession session);

    void onLogMessage(LogLevel loggingLevel, String message);

    /** This side shows the code made from gamma. */
    void onPerformOutputDeviceRole(PairingSession session, byte[] gamma) throws PoloException;

    /** This side enters the code. */
    void onPerformInputDeviceRole(PairingSession session) throws PoloException;
}

/*
 * Stand-in for the Polo pairing library, which no registry serves (see README).
 */
package com.google.polo.wire;

import java.io.IOException;

/**
 * Sends and receives pairing messages.
 */
public interface PoloWireInterface {

    void sendMessage(String message) throws IOException;

    /** @return the next message, or null at the end of the stream */
    String receiveMessage() throws IOException;
}

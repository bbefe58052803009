/*
 * Stand-in for the Polo pairing library, which no registry serves (see README).
 * It does not speak the real wire format: every format is plain text here, one
 * UTF-8 line per message.
 */
package com.google.polo.wire;

import com.google.polo.pairing.PairingContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public enum WireFormat {
    PROTOCOL_BUFFERS;

    public PoloWireInterface getWireInterface(PairingContext context) {
        return new PoloWireInterface() {
            private BufferedReader mReader;

            @Override
            public void sendMessage(String message) throws IOException {
                OutputStream out = context.getOutputStream();
                out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }

            @Override
            public String receiveMessage() throws IOException {
                if (mReader == null) {
                    mReader = new BufferedReader(new InputStreamReader(
                            context.getInputStream(), StandardCharsets.UTF_8));
                }
                return mReader.readLine();
            }
        };
    }
}

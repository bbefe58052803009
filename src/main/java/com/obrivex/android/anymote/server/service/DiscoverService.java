/*
 * Answers UDP discovery probes on port 9101 with the endpoint of the Anymote TCP service.
 * ThreadedServer drives it: setup opens the socket, loopOnce receives one datagram into a reused
 * buffer and replies through handleRequest, and end closes the socket. Only well-formed probes for
 * the matching service get a reply, which is sent to the sender's address at the port the probe
 * names.
 */
package com.obrivex.android.anymote.server.service;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Locale;

/**
 * Implements Anymote discover service to broadcast Anymote service's network
 * endpoint using UDP protocol.
 */
public class DiscoverService extends ThreadedServer {
    /**
     * Port to listen discover request
     */
    private final int DISCOVER_SERVER_PORT = 9101;

    /**
     * Protocol verb of discover request
     */
    private final String COMMAND_DISCOVER = "discover";

    /**
     * Desired service protocol. We only response to discover request if their
     * desired service match our protocol.
     */
    private final String DESIRED_SERVICE = "_anymote._tcp";

    /**
     * Anymote service listen port
     */
    private int anymoteServicePort;

    /**
     * Anymote service name
     */
    private String serviceName;

    /**
     * UDP socket to handle discoveries
     */
    private DatagramSocket mUdpSocket;

    /**
     * Buffer packet to be used to hold request packet
     */
    DatagramPacket mBufferPacket = new DatagramPacket(new byte[256], 256);

    /**
     * Build a discover service instance that will listen to discover request
     * and response with given anymote service information.
     *
     * @param anymotePort
     *              Port number of anymote service
     * @param anymoteDeviceId
     *              Self-identity of anymote service
     */
    public DiscoverService(int anymotePort, String anymoteDeviceId) {
        anymoteServicePort = anymotePort;
        serviceName = anymoteDeviceId;
    }

    /**
     * Open UDP socket
     */
    @Override
    public void setup() {
        try {
            mUdpSocket = new DatagramSocket(DISCOVER_SERVER_PORT);
            // The short timeout makes receive return regularly, so the stop flag gets checked.
            mUdpSocket.setSoTimeout(200);
        } catch (SocketException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Listen (blocking) for next packet on discover socket and reply response
     */
    @Override
    public boolean loopOnce() {
        try {
            mUdpSocket.receive(mBufferPacket);

            handleRequest(mUdpSocket, mBufferPacket);
        } catch (InterruptedIOException e) {
            // do nothing, just to check for mStopFlag
        } catch (IOException e) {
            e.printStackTrace();
            // Any other I/O error stops the server loop, which then calls end.
            return false;
        }
        return true;
    }

    /**
     * Close socket
     */
    @Override
    public void end() {
        mUdpSocket.close();
    }

    /**
     * Parse and handle discover request
     *
     * @param socket
     *              Socket to send response
     * @param packet
     *              Packet containing discover request
     */
    public void handleRequest(DatagramSocket socket, DatagramPacket packet) {
        // Reads only the received length of the shared buffer.
        String strPacket = new String(packet.getData(), 0, packet.getLength());

        // Protocol format:
        // $DISCOVER_COMMAND $DESIRED_SERVICE_PROTOCOL $PEER_AGENT_PORT_NUMBER
        String[] tokens = strPacket.trim().split("\\s+");
        // Example: "DISCOVER _anymote._tcp 9102" splits into three tokens and passes, since
        // matching ignores case; probes with extra or missing tokens get no reply.
        if (tokens.length != 3) {
            return;
        }
        if (!COMMAND_DISCOVER.equalsIgnoreCase(tokens[0])
                || !DESIRED_SERVICE.equalsIgnoreCase(tokens[1])) {
            return;
        }

        // Allowing only up to five digits keeps parseInt from overflowing, but a value such as
        // 70000 still needs the range check below.
        if (!tokens[2].matches("\\d{1,5}")) {
            return;
        }
        int peerPort = Integer.parseInt(tokens[2]);
        if (peerPort > 0xFFFF) {
            return;
        }

        // For service name tv1 and port 9551 the reply reads "_anymote._tcp tv1 9551"; Locale.ROOT
        // keeps the port in ASCII digits.
        byte[] respMsg = String.format(Locale.ROOT,
                "%s %s %d",
                DESIRED_SERVICE,
                this.serviceName,
                this.anymoteServicePort).getBytes();
        DatagramPacket respPacket = new DatagramPacket(respMsg, respMsg.length,
                packet.getAddress(), peerPort);

        // A failed send is only logged, and the loop keeps running.
        try {
            socket.send(respPacket);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}

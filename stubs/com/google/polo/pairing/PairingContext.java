/*
 * Stand-in for the Polo pairing library, which no registry serves (see README).
 */
package com.google.polo.pairing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * The streams of a pairing connection and the certificates of both ends.
 */
public class PairingContext {

    private final SSLSocket mSocket;
    private final X509Certificate mLocalCertificate;
    private final X509Certificate mPeerCertificate;

    private PairingContext(SSLSocket socket, X509Certificate peerCertificate,
            X509Certificate localCertificate) {
        mSocket = socket;
        mLocalCertificate = localCertificate;
        mPeerCertificate = peerCertificate;
    }

    /**
     * @throws IOException if the peer presented no certificate
     */
    public static PairingContext fromSslSocket(SSLSocket socket, boolean isServer)
            throws IOException {
        // isServer is ignored and not kept in this stub, unlike Polo's PairingContext, which
        // records which side of the pairing it belongs to.
        SSLSession session = socket.getSession();
        // The peer's first: after a failed handshake there are no local certificates either
        return new PairingContext(socket, (X509Certificate) session.getPeerCertificates()[0],
                (X509Certificate) session.getLocalCertificates()[0]);
    }

    public InputStream getInputStream() throws IOException {
        return mSocket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return mSocket.getOutputStream();
    }

    public X509Certificate getLocalCertificate() {
        return mLocalCertificate;
    }

    public X509Certificate getPeerCertificate() {
        return mPeerCertificate;
    }
}

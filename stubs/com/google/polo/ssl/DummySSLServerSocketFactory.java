/*
 * Stand-in for the Polo pairing library, which no registry serves (see README).
 */
package com.google.polo.ssl;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Server sockets that present the given keys and accept every peer
 * certificate: pairing, not a certificate authority, decides whom to trust.
 */
public final class DummySSLServerSocketFactory {

    private DummySSLServerSocketFactory() {
    }

    public static SSLServerSocketFactory fromKeyManagers(KeyManager[] keyManagers)
            throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers, new TrustManager[] { new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
        return context.getServerSocketFactory();
    }
}

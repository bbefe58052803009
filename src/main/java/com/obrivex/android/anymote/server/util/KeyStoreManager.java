/*
 * Provides TLS key managers backed by one RSA key and a self-signed certificate, kept in a
 * keystore file under the app's files directory. Each getKeyManagers call reads that file again.
 * On first use it instead generates a 2048-bit key pair, signs a twenty-year certificate for it
 * and writes the file. Every instance on the device therefore presents the same identity.
 */
package com.obrivex.android.anymote.server.util;

import android.content.Context;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

/**
 * Keeps the device's key pair and self-signed certificate in a keystore file
 * in the app's private files, creating them on first use.
 */
public class KeyStoreManager {

    private static final String KEYSTORE_FILE = "anymote.keystore";
    private static final String KEY_ALIAS = "anymote";
    /**
     * One password guards both the file and the key entry; getKeyManagers relies on that, since
     * KeyManagerFactory.init unlocks the key with this same value.
     */
    private static final char[] KEYSTORE_PASSWORD = "anymote".toCharArray();
    /**
     * The 20L makes the product long: 20 × 365 × 86,400,000 is 630,720,000,000 ms, which would
     * overflow an int. Leap days are not counted.
     */
    private static final long VALIDITY_MILLIS = 20L * 365 * 24 * 60 * 60 * 1000;

    private final File mKeyStoreFile;

    public KeyStoreManager(Context context) {
        mKeyStoreFile = new File(context.getFilesDir(), KEYSTORE_FILE);
    }

    /**
     * @return key managers for the device's key
     */
    public KeyManager[] getKeyManagers() throws GeneralSecurityException, IOException {
        KeyManagerFactory factory = KeyManagerFactory
                .getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(loadKeyStore(), KEYSTORE_PASSWORD);
        return factory.getKeyManagers();
    }

    private KeyStore loadKeyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // An existing file always wins and is never regenerated, so a file that fails to load, for
        // example one stored under another password, makes this method throw.
        if (mKeyStoreFile.exists()) {
            try (InputStream in = new FileInputStream(mKeyStoreFile)) {
                keyStore.load(in, KEYSTORE_PASSWORD);
            }
            return keyStore;
        }
        // Initialises an empty keystore; setKeyEntry throws on a keystore that was never loaded.
        keyStore.load(null, null);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        keyStore.setKeyEntry(KEY_ALIAS, keyPair.getPrivate(), KEYSTORE_PASSWORD,
                new Certificate[] { createCertificate(keyPair) });

        // Written only once the entry is complete; later calls and other instances read this file
        // back and so get the same key.
        try (OutputStream out = new FileOutputStream(mKeyStoreFile)) {
            keyStore.store(out, KEYSTORE_PASSWORD);
        }
        return keyStore;
    }

    private static Certificate createCertificate(KeyPair keyPair) throws GeneralSecurityException {
        // Subject and issuer are the same name, so the certificate is self-signed by the key it
        // certifies.
        X500Name name = new X500Name("CN=anymote-server");
        long now = System.currentTimeMillis();
        try {
            // The creation time in milliseconds doubles as the serial number, and the certificate
            // is valid from now for VALIDITY_MILLIS.
            return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                    name, BigInteger.valueOf(now), new Date(now), new Date(now + VALIDITY_MILLIS),
                    name, keyPair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        } catch (OperatorCreationException e) {
            // Wrapped so callers only ever handle GeneralSecurityException and IOException.
            throw new GeneralSecurityException(e);
        }
    }
}

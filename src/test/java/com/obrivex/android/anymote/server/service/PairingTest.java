/*
 * Tests pairing end to end against the running service. A TLS client on loopback port 9552 names a
 * role, and Robolectric's record of started activities is replayed on a PairingActivity. This is
 * how the test reads the shown code and checks that the screen is dismissed. It covers a correct
 * code, a wrong one followed by further attempts, the refused INPUT role and the keystore's stable
 * identity.
 */
package com.obrivex.android.anymote.server.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.obrivex.android.anymote.server.R;
import com.obrivex.android.anymote.server.activity.PairingActivity;
import com.obrivex.android.anymote.server.util.KeyStoreManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    private ServiceController<AnymoteServerService> mController;
    private PrintWriter mOut;
    private BufferedReader mIn;

    @Before
    public void setUp() {
        mController = Robolectric.buildService(AnymoteServerService.class).create();
    }

    @After
    public void tearDown() {
        mController.destroy();
    }

    /** Connects a controller that trusts any server and presents the device's certificate or none. */
    private SSLSocket connect(String role, boolean withCertificate) throws Exception {
        // Trusts any server certificate. When asked, it presents the device's own key as the
        // client certificate, read from the same keystore file the service uses.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(withCertificate ? new KeyStoreManager(mController.get()).getKeyManagers() : null,
                new TrustManager[] { new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String type) {}
                    public void checkServerTrusted(X509Certificate[] chain, String type) {}
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                } }, null);
        SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", 9552);
        socket.setSoTimeout(5000);
        mOut = new PrintWriter(socket.getOutputStream(), true);
        mIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        // The role goes first; autoflush on println sends it at once.
        mOut.println(role);
        return socket;
    }

    private static Intent nextScreenIntent() throws InterruptedException {
        // Pairing runs off the test thread, so intents are polled for up to 500 × 10 ms, about
        // five seconds.
        for (int i = 0; i < 500; i++) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the pairing screen got no intent");
    }

    private static ActivityController<PairingActivity> openScreen() throws InterruptedException {
        return Robolectric.buildActivity(PairingActivity.class, nextScreenIntent()).setup();
    }

    /** Asks this side to show the code, types it (or a wrong one) and returns the answer. */
    private String pairWithShownCode(boolean typeItRight) throws Exception {
        try (SSLSocket socket = connect("OUTPUT", true)) {
            // Two intents are expected before the code can be read: the first opens the screen and
            // the second carries the code.
            ActivityController<PairingActivity> screen = openScreen();
            screen.newIntent(nextScreenIntent());
            String code = ((TextView) screen.get().findViewById(R.id.secret)).getText().toString();
            // Four uppercase hex digits, which is what HexadecimalEncoder's %02X gives for two
            // random bytes.
            assertTrue(code, code.matches("[0-9A-F]{4}"));

            // Lowercase input checks that the comparison ignores case. The wrong code is 0000, or
            // 0001 when 0000 happens to be shown, so it can never match.
            mOut.println(typeItRight ? code.toLowerCase() : code.equals("0000") ? "0001" : "0000");
            String answer = mIn.readLine();
            // A third intent must close the screen whether or not the code matched.
            screen.newIntent(nextScreenIntent());
            assertTrue(screen.get().isFinishing());
            return answer;
        }
    }

    @Test
    public void pairsWithTheCodeShown() throws Exception {
        assertEquals("OK", pairWithShownCode(true));
    }

    @Test
    public void failedPairingsLeaveTheServiceListening() throws Exception {
        assertEquals("FAIL", pairWithShownCode(false));
        // A client without a certificate may fail at the handshake or read nothing; either outcome
        // is accepted, since only the later connections must still be served.
        try (SSLSocket socket = connect("OUTPUT", false)) {
            mIn.readLine();
        } catch (IOException refused) {
        }
        // BOTH is not a role the server takes, so it closes the connection without an answer line.
        try (SSLSocket socket = connect("BOTH", true)) {
            assertNull(mIn.readLine());
        }
        // The refused attempts leave screen intents behind. The test expects one that opens the
        // screen and a next one that closes it, before a correct pairing still succeeds.
        ActivityController<PairingActivity> screen = openScreen();
        screen.newIntent(nextScreenIntent());
        assertTrue(screen.get().isFinishing());
        assertEquals("OK", pairWithShownCode(true));
    }

    @Test
    public void refusesTheInputRole() throws Exception {
        try (SSLSocket socket = connect("INPUT", true)) {
            // INPUT is refused: the connection ends before any answer line.
            assertNull(mIn.readLine());
        }
    }

    @Test
    public void keepsOneIdentity() throws Exception {
        // A second instance loads the file written by the first instance or by the service, so
        // both certificates are equal.
        assertEquals(certificate(new KeyStoreManager(mController.get())),
                certificate(new KeyStoreManager(mController.get())));
    }

    private static X509Certificate certificate(KeyStoreManager keyStoreManager) throws Exception {
        // The first key manager holds the single RSA entry, and its server alias leads to the
        // certificate.
        X509KeyManager keyManager = (X509KeyManager) keyStoreManager.getKeyManagers()[0];
        return keyManager.getCertificateChain(keyManager.getServerAliases("RSA", null)[0])[0];
    }
}

/*
 * Runs a TLS server that accepts controller connections one at a time and runs the Polo pairing
 * protocol over each of them. setup builds the server socket from the key managers of the given
 * KeyStoreManager, and loopOnce accepts a connection with a short timeout and hands it to
 * handleSession. handleSession configures the socket, wraps it in a protocol-buffer wire interface
 * and runs a server pairing session. During pairing this device only takes the output role: it
 * shows the code derived from the exchange in PairingActivity and refuses to accept a code typed
 * in locally.
 */
package com.obrivex.android.anymote.server.service;

import android.content.Context;

import com.google.polo.exception.PoloException;
import com.google.polo.pairing.PairingContext;
import com.google.polo.pairing.PairingListener;
import com.google.polo.pairing.PairingSession;
import com.google.polo.pairing.ServerPairingSession;
import com.google.polo.pairing.message.EncodingOption;
import com.google.polo.ssl.DummySSLServerSocketFactory;
import com.google.polo.wire.PoloWireInterface;
import com.google.polo.wire.WireFormat;
import com.obrivex.android.anymote.server.activity.PairingActivity;
import com.obrivex.android.anymote.server.util.KeyStoreManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.SocketException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * Implements Anymote Pairing Service. A pairing service will accept pairing
 * connection from controllers and use encoding options to calculate and extract
 * secrets.
 */
public class PairingService extends ThreadedServer {

    /**
     * TCP Server Socket to listen for pairing connection
     */
    private ServerSocket mServerSocket = null;

    /**
     * Instance of {@link KeyStoreManager} to manage server's keys and
     * certificates
     */
    private KeyStoreManager mKeyStoreManager;

    /**
     * Context used to display UI. Currently, we use this to show pairing code
     */
    private Context mContext;

    /**
     * Port number to listen for pairing
     */
    private int mPort;

    /**
     * Create a pairing service on given port number
     *
     * @param port
     *              Port number to listen for pairing
     * @param keystoreManager
     *              KeyStoreManager used by this pairing service
     * @param context
     *              Context used to display UI
     */
    public PairingService(int port, KeyStoreManager keystoreManager, Context context) {
        mPort = port;
        mKeyStoreManager = keystoreManager;
        mContext = context;
    }

    /**
     * Open server socket
     */
    @Override
    public void setup() {
        try {
            // The server presents the certificate held by these key managers.
            KeyManager[] keyManagers = mKeyStoreManager.getKeyManagers();
            SSLServerSocketFactory serverFactory = DummySSLServerSocketFactory
                    .fromKeyManagers(keyManagers);
            mServerSocket = serverFactory.createServerSocket(mPort);
            // The timeout lets accept return, so the loop can see a stop request.
            mServerSocket.setSoTimeout(200);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Listen for an incoming pairing connection
     */
    @Override
    public boolean loopOnce() {
        // The socket is closed when the session returns or fails, and the next controller is
        // accepted only after that.
        try (SSLSocket socket = (SSLSocket) mServerSocket
                    .accept()) {
            handleSession(socket);
        } catch (InterruptedIOException e) {
            // do nothing, just to check for mStopFlag
        } catch (Exception e) {
            // Any failure other than the accept timeout, including a pairing error thrown out of
            // handleSession, stops the loop and closes the server socket through end.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Close server socket
     */
    @Override
    public void end() {
        try {
            mServerSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handle pairing session
     *
     * @param socket
     *              Connection socket
     *
     * @throws SocketException
     *              Raised if failed to configure socket
     * @throws PoloException
     *              Raised if failed to parse or communicate with Polo (pairing protocol)
     */
    public void handleSession(SSLSocket socket) throws SocketException, PoloException {
        socket.setUseClientMode(false);
        // Controllers must present a client certificate, or the handshake fails.
        socket.setNeedClientAuth(true);
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);
        // Force SSL Handshake to get some information about our peer
        socket.getSession();

        // Wrap all streams together.
        PairingContext pairingContext;
        try {
            // If the streams cannot be wrapped, the connection is dropped without pairing, but the
            // accept loop goes on.
            pairingContext = PairingContext.fromSslSocket(socket, true);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // We use protocol buffer to communicate
        PoloWireInterface protocol = WireFormat.PROTOCOL_BUFFERS
                .getWireInterface(pairingContext);

        ServerPairingSession pairingSession = new ServerPairingSession(
                protocol, pairingContext);

        // Both input and output use hexadecimal encoding with 4 symbols.
        pairingSession
                .addInputEncoding(new EncodingOption(
                        EncodingOption.EncodingType.ENCODING_HEXADECIMAL, 4));
        pairingSession
                .addOutputEncoding(new EncodingOption(
                        EncodingOption.EncodingType.ENCODING_HEXADECIMAL, 4));

        // The callbacks drive the UI: the activity is shown when the session is created, given the
        // secret during the output role, and dismissed when the session ends.
        pairingSession.doPair(new PairingListener() {

            @Override
            public void onSessionEnded(PairingSession session) {
                PairingActivity.dismiss(mContext);
            }

            @Override
            public void onSessionCreated(PairingSession session) {
                System.out.println("onSessionCreated");
                PairingActivity.show(mContext);
            }

            @Override
            public void onLogMessage(LogLevel loggingLevel, String message) {
                System.out.println(message);
            }

            @Override
            public void onPerformOutputDeviceRole(PairingSession session,
                    byte[] gamma) throws PoloException {
                // Gamma is rendered with the session's encoder, configured above as hexadecimal,
                // and PairingActivity shows it as the pairing secret.
                PairingActivity.setSecret(mContext, session.getEncoder().encodeToString(gamma));
            }

            @Override
            public void onPerformInputDeviceRole(PairingSession pairingSession)
                    throws PoloException {
                System.out.println("onPerformInputDeviceRole");
                // No screen here takes the code from the user: refuse the role
                throw new PoloException("No code can be entered on this device");
            }
        });

    }

}

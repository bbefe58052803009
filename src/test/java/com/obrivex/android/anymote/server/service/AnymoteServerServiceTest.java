/*
 * Tests the running AnymoteServerService over real loopback sockets and Robolectric shadows. It
 * checks that discovery answers on UDP port 9101 and that destroy releases ports 9101 and 9552. It
 * also checks that a reloaded discovery service still answers, and that the cursor overlay follows
 * move, down and up calls and hides when idle. Each test gets a freshly created service and a UDP
 * peer; tearDown destroys the service unless a test already did and nulled the controller.
 */
package com.obrivex.android.anymote.server.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AnymoteServerServiceTest {

    private ServiceController<AnymoteServerService> mController;
    private DatagramSocket mPeer;
    private String mRequest;

    @Before
    public void setUp() throws IOException {
        mController = Robolectric.buildService(AnymoteServerService.class).create();
        // Bound to an ephemeral loopback port; the request names this port, and the answer is
        // expected to arrive here.
        mPeer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // A 500 ms timeout turns a request the service ignores into a quick null from discover
        // instead of a hang.
        mPeer.setSoTimeout(500);
        mRequest = "discover _anymote._tcp " + mPeer.getLocalPort();
    }

    @After
    public void tearDown() {
        mPeer.close();
        if (mController != null) {
            mController.destroy();
        }
    }

    private String discover(String request) throws IOException {
        byte[] data = request.getBytes();
        mPeer.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 9101));
        // An answer longer than 256 bytes would be cut to fit this buffer.
        DatagramPacket answer = new DatagramPacket(new byte[256], 256);
        try {
            mPeer.receive(answer);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return new String(answer.getData(), 0, answer.getLength());
    }

    @Test
    public void answersDiscoveryOfItsOwnServiceOnly() throws IOException {
        // The expected answer is the service type, the device model and the Anymote port,
        // separated by single spaces.
        String answer = "_anymote._tcp " + Build.MODEL + " 9551";
        assertEquals(answer, discover(mRequest));
        // A wrong verb, another service type, a missing port, a non-numeric port and a port above
        // 65535 must each get no answer.
        assertNull(discover("find _anymote._tcp " + mPeer.getLocalPort()));
        assertNull(discover("discover _other._tcp " + mPeer.getLocalPort()));
        assertNull(discover("discover _anymote._tcp"));
        assertNull(discover("discover _anymote._tcp x"));
        assertNull(discover("discover _anymote._tcp 70000"));
        // Asked again at the end to show that the bad requests left the service still answering.
        assertEquals(answer, discover(mRequest));
    }

    @Test
    public void destroyFreesThePorts() throws IOException {
        mController.destroy();
        // Null stops tearDown from destroying the service a second time.
        mController = null;
        // Binding throws if the service still holds UDP 9101 or TCP 9552, which fails the test.
        new DatagramSocket(9101).close();
        new ServerSocket(9552).close();
    }

    @Test
    public void reloadedDiscoveryAnswers() throws IOException {
        mController.get().mDiscoverService.reloadService();
        assertNotNull(discover(mRequest));
    }

    /** Instrumented, so that the cursor's System.currentTimeMillis() follows the looper's clock. */
    @Test
    @Config(instrumentedPackages = "com.obrivex.android.anymote.server.service")
    public void cursorFollowsTheCallsAndHidesAfterTenSeconds() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Advances the main looper two seconds before taking the first window view as the cursor
        // overlay.
        looper.idleFor(Duration.ofSeconds(2));
        CursorService cursor = mController.get().mCursorService;
        ShadowWindowManagerImpl windowManager = Shadow.extract(mController.get()
                .getSystemService(Context.WINDOW_SERVICE));
        ImageView view = (ImageView) windowManager.getViews().get(0);

        cursor.move(200, 300);
        looper.idle();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        // The view's top-left is offset by the hotspot so that the hotspot lands on the point: a
        // hotspot at (5, 5) would place the view at (195, 295).
        assertEquals(200 - cursor.mHoverCursor.hotspot.x, params.x);
        assertEquals(300 - cursor.mHoverCursor.hotspot.y, params.y);
        assertSame(cursor.mHoverCursor.drawable, view.getDrawable());
        cursor.down();
        looper.idle();
        assertSame(cursor.mTouchCursor.drawable, view.getDrawable());
        cursor.up();
        looper.idle();
        assertSame(cursor.mHoverCursor.drawable, view.getDrawable());

        // After the last call, up, the drawable is still set nine seconds on and cleared by
        // eleven, so hiding happens in between.
        looper.idleFor(Duration.ofSeconds(9));
        assertNotNull(view.getDrawable());
        looper.idleFor(Duration.ofSeconds(2));
        assertNull(view.getDrawable());

        mController.destroy();
        mController = null;
        looper.idle();
        // Destroying the service removes the overlay from the window manager once the looper runs.
        assertTrue(windowManager.getViews().isEmpty());
    }
}

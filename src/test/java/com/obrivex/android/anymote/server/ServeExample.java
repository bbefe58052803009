/*
 * Runs the server under Robolectric and plays the part of the pairing screen. The run lasts for
 * the number of seconds in the seconds system property, 60 by default. Every started-activity
 * intent is replayed in sending order on a PairingActivity, and the screen's state is printed
 * after each. The service is destroyed when the time is up.
 */
package com.obrivex.android.anymote.server;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.obrivex.android.anymote.server.activity.PairingActivity;
import com.obrivex.android.anymote.server.service.AnymoteServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/** The README's start: the app under Robolectric for -Dseconds. */
@RunWith(RobolectricTestRunner.class)
public class ServeExample {

    @Test
    public void serve() throws InterruptedException {
        ServiceController<AnymoteServerService> service = Robolectric
                .buildService(AnymoteServerService.class).create();
        ActivityController<PairingActivity> screen = null;
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
        while (System.currentTimeMillis() < end) {
            // The real sleep lets the services' own threads work; the looper then advances
            // simulated time by the same 100 ms so work posted to the main thread runs.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Robolectric hands the newest intent first: turn them back into the order sent
            Deque<Intent> intents = new ArrayDeque<>();
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedActivity()) != null; ) {
                // For intents popped as C, B, A, push leaves A at the head, so the loop below sees
                // A, B, C.
                intents.push(intent);
            }
            for (Intent intent : intents) {
                // A finishing screen takes no further intents, so the next intent builds a fresh
                // activity, as a single-top start would after dismiss.
                if (screen == null || screen.get().isFinishing()) {
                    screen = Robolectric.buildActivity(PairingActivity.class, intent).setup();
                } else {
                    screen.newIntent(intent);
                }
                TextView code = screen.get().findViewById(R.id.secret);
                System.out.println(screen.get().isFinishing() ? "Pairing screen closed"
                        : "Pairing screen shows: " + code.getText());
            }
        }
        service.destroy();
    }
}

/*
 * Shows the pairing code on a single-top screen driven only by intents. The static show, setSecret
 * and dismiss calls each start the activity with different extras. Whichever instance gets the
 * intent hands it to handle: a new instance does so in onCreate, the visible one in onNewIntent.
 */
package com.obrivex.android.anymote.server.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.obrivex.android.anymote.server.R;

/**
 * Shows the pairing code. Every call starts this (single top) activity with an
 * intent whose extras say what to do.
 */
public class PairingActivity extends Activity {

    private static final String EXTRA_DISMISS = "dismiss";
    private static final String EXTRA_SECRET = "secret";

    public static void show(Context context) {
        start(context, new Intent());
    }

    public static void setSecret(Context context, String secret) {
        start(context, new Intent().putExtra(EXTRA_SECRET, secret));
    }

    public static void dismiss(Context context) {
        start(context, new Intent().putExtra(EXTRA_DISMISS, true));
    }

    /**
     * NEW_TASK lets callers without an activity, such as a service, start the screen; SINGLE_TOP
     * routes later calls to the visible instance's onNewIntent instead of stacking another screen.
     */
    private static void start(Context context, Intent intent) {
        intent.setClass(context, PairingActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the latest request rather than the one that created the
        // activity.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // Dismiss wins over a secret in the same intent; an intent with neither extra, as show()
        // sends, leaves the screen unchanged.
        if (intent.getBooleanExtra(EXTRA_DISMISS, false)) {
            finish();
        } else if (intent.hasExtra(EXTRA_SECRET)) {
            ((TextView) findViewById(R.id.secret)).setText(intent.getStringExtra(EXTRA_SECRET));
        }
    }
}

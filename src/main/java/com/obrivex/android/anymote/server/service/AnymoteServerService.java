/*
 * Runs the app's three background services for as long as this Android service lives. onCreate
 * builds and starts discovery on the Anymote port, pairing on the port after it with the device's
 * keystore, and the cursor; onDestroy stops them in the same order.
 */
package com.obrivex.android.anymote.server.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.obrivex.android.anymote.server.util.KeyStoreManager;

/**
 * Starts the discover, pairing and cursor services, and stops them again.
 */
public class AnymoteServerService extends Service {

    /**
     * Anymote service port; controllers pair on the next one
     */
    private static final int ANYMOTE_PORT = 9551;

    /**
     * Package-private so tests in this package can reach the running services.
     */
    DiscoverService mDiscoverService;
    PairingService mPairingService;
    CursorService mCursorService;

    @Override
    public void onCreate() {
        super.onCreate();
        mDiscoverService = new DiscoverService(ANYMOTE_PORT, Build.MODEL);
        mPairingService = new PairingService(ANYMOTE_PORT + 1, new KeyStoreManager(this), this);
        mCursorService = new CursorService(this);

        mDiscoverService.startService();
        mPairingService.startService();
        mCursorService.startService();
    }

    @Override
    public void onDestroy() {
        mDiscoverService.stopService();
        mPairingService.stopService();
        mCursorService.stopService();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but not bind to it.
        return null;
    }
}

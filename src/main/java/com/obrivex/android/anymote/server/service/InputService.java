/*
 * Contract for input back ends: a service is started and stopped as a whole and hands out
 * Sessions. Each Session is started and stopped on its own, delivers key, pointer, wheel and text
 * events, and may fail with IOException.
 */
package com.obrivex.android.anymote.server.service;

import com.google.anymote.Key;

import java.io.IOException;

public interface InputService {

    public static final int INPUT_MODE_NONE     = 1;
    public static final int INPUT_MODE_UINPUT   = 2;
    public static final int INPUT_MODE_ANDROID  = 3;

    public static final int INPUT_MODE_AUTO     = 0;

    public void startService();
    public void stopService();

    interface Session {
        public void startSession();
        public void stopSession();

        public void sendKeyEvent(Key.Code keyCode, Key.Action action) throws IOException;
        public void sendMouseEvent(int x, int y) throws IOException;
        public void sendWheelEvent(int x, int v) throws IOException;
        public void sendText(String text) throws IOException;
    }
    
    public Session createSession();
}

/*
 * Stand-in for the Anymote protocol's Key, which no registry serves. It holds
 * only the types that InputService names; nothing in this app sends keys yet.
 */
package com.google.anymote;

/**
 * Code has no constants here, unlike the Anymote protocol's Key, whose Code enum lists the
 * remote's key codes.
 */
public final class Key {

    private Key() {
    }

    /** Key codes of the protocol; this app uses none of them yet. */
    public enum Code {
    }

    public enum Action {
        DOWN, UP
    }
}

/*
 * Stand-in for the Polo pairing library, which no registry serves (see README).
 */
package com.google.polo.exception;

public class PoloException extends Exception {

    public PoloException(String message) {
        super(message);
    }
}

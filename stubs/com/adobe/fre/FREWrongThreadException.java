/*
 * Stand-in for the AIR runtime's FREWrongThreadException (the host's class, not available here).
 */
package com.adobe.fre;

public class FREWrongThreadException extends Exception {

    public FREWrongThreadException() {
        super();
    }

    public FREWrongThreadException(String message) {
        super(message);
    }
}

/*
 * Stand-in for the AIR runtime's FREInvalidObjectException (the host's class, not available here).
 */
package com.adobe.fre;

public class FREInvalidObjectException extends Exception {

    public FREInvalidObjectException() {
        super();
    }

    public FREInvalidObjectException(String message) {
        super(message);
    }
}

/*
 * Stand-in for the AIR runtime's FRETypeMismatchException (the host's class, not available here).
 */
package com.adobe.fre;

public class FRETypeMismatchException extends Exception {

    public FRETypeMismatchException() {
        super();
    }

    public FRETypeMismatchException(String message) {
        super(message);
    }
}

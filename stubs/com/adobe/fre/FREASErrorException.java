/*
 * Stand-in for the AIR runtime's FREASErrorException (the host's class, not available here).
 */
package com.adobe.fre;

public class FREASErrorException extends Exception {

    public FREASErrorException() {
        super();
    }

    public FREASErrorException(String message) {
        super(message);
    }
}

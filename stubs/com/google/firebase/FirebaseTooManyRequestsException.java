/*
 * Stand-in for Firebase's FirebaseTooManyRequestsException: a service refused a request because
 * too many came from this device. The plain stand-ins refuse none, so nothing throws it.
 */
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {

    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}

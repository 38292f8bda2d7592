/*
 * Stand-in for Firebase Auth's FirebaseAuthEmailException: a mail could not be sent, e.g. to an
 * account without an email address.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * Extends FirebaseException directly, with no error code; in Firebase it extends
 * FirebaseAuthException.
 */
public class FirebaseAuthEmailException extends FirebaseException {

    public FirebaseAuthEmailException(String message) {
        super(message);
    }
}

/*
 * Stand-in for Firebase Auth's FirebaseAuthActionCodeException: an action code (mailed password
 * reset, email verification or sign-in link code) is unknown, used or of another kind.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * Extends FirebaseException directly, with no error code; in Firebase it extends
 * FirebaseAuthException.
 */
public class FirebaseAuthActionCodeException extends FirebaseException {

    public FirebaseAuthActionCodeException(String message) {
        super(message);
    }
}

/*
 * Stand-in for Firebase Auth's FirebaseAuthRecentLoginRequiredException: a sensitive change needs
 * a recent sign-in. The plain stand-in asks for none, so nothing throws it.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * Extends FirebaseException directly, with no error code; in Firebase it extends
 * FirebaseAuthException.
 */
public class FirebaseAuthRecentLoginRequiredException extends FirebaseException {

    public FirebaseAuthRecentLoginRequiredException(String message) {
        super(message);
    }
}

/*
 * Stand-in for Firebase Auth's FirebaseAuthInvalidUserException: the account does not exist
 * (unknown email, deleted user) or does not match.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * Extends FirebaseException directly, with no error code; in Firebase it extends
 * FirebaseAuthException.
 */
public class FirebaseAuthInvalidUserException extends FirebaseException {

    public FirebaseAuthInvalidUserException(String message) {
        super(message);
    }
}

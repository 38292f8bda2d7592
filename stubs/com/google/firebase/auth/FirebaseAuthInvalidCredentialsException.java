/*
 * Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException: a credential is wrong: a
 * wrong password, a malformed email, a wrong SMS code or link, an empty token.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * Extends FirebaseException directly, with no error code; in Firebase it extends
 * FirebaseAuthException.
 */
public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}

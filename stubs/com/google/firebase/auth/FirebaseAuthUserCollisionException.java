/*
 * Stand-in for Firebase Auth's FirebaseAuthUserCollisionException: an email, phone number or
 * provider account already belongs to another user. A credential that collided comes back, e.g. a
 * phone credential, with which the app can sign in to that other user.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * Extends FirebaseException directly, with no error code; in Firebase it extends
 * FirebaseAuthException.
 */
public class FirebaseAuthUserCollisionException extends FirebaseException {

    private final AuthCredential updatedCredential;

    public FirebaseAuthUserCollisionException(String message, AuthCredential updatedCredential) {
        super(message);
        this.updatedCredential = updatedCredential;
    }

    public AuthCredential getUpdatedCredential() {
        return updatedCredential;
    }
}

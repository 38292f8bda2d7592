/*
 * Stand-in for Firebase Auth's FirebaseAuthWeakPasswordException: a new password breaks the
 * password rule (at least 6 characters); getReason says why.
 */
package com.google.firebase.auth;

public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {

    private final String reason;

    public FirebaseAuthWeakPasswordException(String message, String reason) {
        super(message);
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}

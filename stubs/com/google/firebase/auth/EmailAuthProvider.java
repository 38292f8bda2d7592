/*
 * Stand-in for Firebase Auth's EmailAuthProvider: credentials of an email with its password or
 * with a mailed sign-in link.
 */
package com.google.firebase.auth;

public class EmailAuthProvider {

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential("password", "password", email, password);
    }

    public static AuthCredential getCredentialWithLink(String email, String link) {
        return new AuthCredential("password", "emailLink", email, link);
    }
}

/*
 * Stand-in for Firebase Auth's GoogleAuthProvider: a Google credential. Its ID token (or, without
 * one, its access token) names the Google account (see FirebaseAuth).
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", "google.com", idToken, accessToken);
    }
}

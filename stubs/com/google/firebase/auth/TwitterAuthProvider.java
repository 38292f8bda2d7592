/*
 * Stand-in for Firebase Auth's TwitterAuthProvider: a Twitter credential. Its token names the
 * Twitter account (see FirebaseAuth).
 */
package com.google.firebase.auth;

public class TwitterAuthProvider {

    public static AuthCredential getCredential(String token, String secret) {
        return new AuthCredential("twitter.com", "twitter.com", token, secret);
    }
}

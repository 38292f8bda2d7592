/*
 * Stand-in for Firebase Auth's FacebookAuthProvider: a Facebook credential. Its token names the Facebook
 * account (see FirebaseAuth).
 */
package com.google.firebase.auth;

public class FacebookAuthProvider {

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential("facebook.com", "facebook.com", accessToken, null);
    }
}

/*
 * Stand-in for Firebase Auth's AuthCredential: what a sign-in provider vouches for, handed to
 * sign-in, reauthenticate and link. The provider stand-ins fill it, FirebaseAuth checks it.
 */
package com.google.firebase.auth;

public class AuthCredential {

    final String provider;
    final String signInMethod;
    /** The email, token or verification id. */
    final String first;
    /** The password, sign-in link, access token, secret or SMS code. */
    final String second;

    AuthCredential(String provider, String signInMethod, String first, String second) {
        this.provider = provider;
        this.signInMethod = signInMethod;
        this.first = first;
        this.second = second;
    }

    public String getProvider() {
        return provider;
    }

    public String getSignInMethod() {
        return signInMethod;
    }
}

/*
 * Stand-in for Firebase Auth's GithubAuthProvider: a GitHub credential. Its token names the GitHub
 * account (see FirebaseAuth).
 */
package com.google.firebase.auth;

public class GithubAuthProvider {

    public static AuthCredential getCredential(String token) {
        return new AuthCredential("github.com", "github.com", token, null);
    }
}

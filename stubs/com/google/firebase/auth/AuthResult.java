/*
 * Stand-in for Firebase Auth's AuthResult: the outcome of a sign-in, link or unlink.
 */
package com.google.firebase.auth;

public class AuthResult {

    private final AdditionalUserInfo additionalUserInfo;

    AuthResult(AdditionalUserInfo additionalUserInfo) {
        this.additionalUserInfo = additionalUserInfo;
    }

    public AdditionalUserInfo getAdditionalUserInfo() {
        return additionalUserInfo;
    }
}

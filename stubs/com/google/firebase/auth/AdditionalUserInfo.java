/*
 * Stand-in for Firebase Auth's AdditionalUserInfo: the provider of a sign-in and whether it made a
 * new user. The stand-in keeps no provider profile, so username and profile are null.
 */
package com.google.firebase.auth;

import java.util.Map;

public class AdditionalUserInfo {

    private final String providerId;
    private final boolean newUser;

    AdditionalUserInfo(String providerId, boolean newUser) {
        this.providerId = providerId;
        this.newUser = newUser;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getUsername() {
        return null;
    }

    public Map<String, Object> getProfile() {
        return null;
    }

    public boolean isNewUser() {
        return newUser;
    }
}

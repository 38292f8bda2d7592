/*
 * Stand-in for Firebase Auth's GetTokenResult: a user's ID token and its claims. Timestamps are
 * in seconds, as in the token.
 */
package com.google.firebase.auth;

import java.util.Map;

public class GetTokenResult {

    private final String token;
    private final Map<String, Object> claims;

    GetTokenResult(String token, Map<String, Object> claims) {
        this.token = token;
        this.claims = claims;
    }

    public String getToken() {
        return token;
    }

    public Map<String, Object> getClaims() {
        return claims;
    }

    public String getSignInProvider() {
        return (String) ((Map<?, ?>) claims.get("firebase")).get("sign_in_provider");
    }

    public long getExpirationTimestamp() {
        return (Long) claims.get("exp");
    }

    public long getAuthTimestamp() {
        return (Long) claims.get("auth_time");
    }

    public long getIssuedAtTimestamp() {
        return (Long) claims.get("iat");
    }
}

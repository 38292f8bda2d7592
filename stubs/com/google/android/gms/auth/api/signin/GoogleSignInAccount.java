/*
 * Stand-in for Google Sign-In's GoogleSignInAccount: the signed-in player's account, known here
 * by its account name.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String accountName;

    /** The sign-in extension (the host example's @signin) makes the account the player chose. */
    public GoogleSignInAccount(String accountName) {
        this.accountName = accountName;
    }

    public String getEmail() {
        return accountName;
    }
}

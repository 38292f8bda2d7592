package com.myflashlabs.googlesignin;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * The Google Sign-In extension's initializer, as far as game services reads it: that extension
 * sets GOOGLE_ACCOUNT once the player has signed in.
 */
public class MyExtension {

    /**
     * Null until something assigns it, so every reader has to check for null first.
     */
    public static GoogleSignInAccount GOOGLE_ACCOUNT;
}

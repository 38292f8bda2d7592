/*
 * Stand-in for Firebase Auth's PlayGamesAuthProvider: a Play Games credential. Its token names the Play Games
 * account (see FirebaseAuth).
 */
package com.google.firebase.auth;

public class PlayGamesAuthProvider {

    public static AuthCredential getCredential(String serverAuthCode) {
        return new AuthCredential("playgames.google.com", "playgames.google.com", serverAuthCode, null);
    }
}

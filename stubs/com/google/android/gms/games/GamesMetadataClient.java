/*
 * Stand-in for Play Games' GamesMetadataClient: the running game's metadata.
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class GamesMetadataClient {

    private final Activity activity;
    private final GoogleSignInAccount account;

    GamesMetadataClient(Activity activity, GoogleSignInAccount account) {
        this.activity = activity;
        this.account = account;
    }

    public Task<Game> getCurrentGame() {
        // The achievement count covers only those this player has met, unlike Play Games' game
        // total.
        return GamesServer.call(account, p -> GamesServer.game(activity, p));
    }
}

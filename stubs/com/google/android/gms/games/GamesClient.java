/*
 * Stand-in for Play Games' GamesClient: the game's id, the signed-in account, the settings
 * window (an Intent the activity starts) and what the game was started for.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class GamesClient {

    private final Activity activity;
    private final GoogleSignInAccount account;

    GamesClient(Activity activity, GoogleSignInAccount account) {
        this.activity = activity;
        this.account = account;
    }

    public Task<String> getAppId() {
        // Play Games gives the game's Play Games application id here, not the package name.
        return GamesServer.call(account, p -> activity.getPackageName());
    }

    public Task<String> getCurrentAccountName() {
        return GamesServer.call(account, p -> p.accountName);
    }

    public Task<Intent> getSettingsIntent() {
        return GamesServer.call(account, p -> new Intent("com.google.android.gms.games.SHOW_SETTINGS"));
    }

    /** The hint is handed out once, as the game is started for it once. */
    public Task<Bundle> getActivationHint() {
        return GamesServer.call(account, p -> {
            Bundle hint = p.activationHint;
            p.activationHint = null;
            return hint;
        });
    }

    /** Popups (achievement unlocked, signed in) show at this edge; the stand-in shows none. */
    public Task<Void> setGravityForPopups(int gravity) {
        return GamesServer.call(account, p -> {
            p.popupGravity = gravity;
            return null;
        });
    }

    public Task<Void> setViewForPopups(View view) {
        return GamesServer.call(account, p -> null);
    }
}

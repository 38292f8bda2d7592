/*
 * Stand-in for Play Games' Leaderboard: a leaderboard the game submitted scores to. The server
 * knows it by its id only, so the id is also its name; a larger score is better.
 */
package com.google.android.gms.games.leaderboard;

import android.net.Uri;

public class Leaderboard {

    private final String leaderboardId;

    public Leaderboard(String leaderboardId) {
        this.leaderboardId = leaderboardId;
    }

    public String getLeaderboardId() {
        return leaderboardId;
    }

    public String getDisplayName() {
        return leaderboardId;
    }

    /** 1: larger is better. */
    public int getScoreOrder() {
        // Fixed here, while the library returns each leaderboard's own order, which may be 0
        // (smaller is better).
        return 1;
    }

    public Uri getIconImageUri() {
        return null;
    }
}

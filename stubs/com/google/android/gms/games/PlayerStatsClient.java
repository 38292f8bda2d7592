/*
 * Stand-in for Play Games' PlayerStatsClient: the player's stats from the sessions the server
 * counted.
 */
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.tasks.Task;

import java.util.List;

/**
 * Builds stats from the recorded session starts; forceReload is ignored, whereas Play Games would
 * refetch.
 */
public class PlayerStatsClient {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private final GoogleSignInAccount account;

    PlayerStatsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<AnnotatedData<PlayerStats>> loadPlayerStats(boolean forceReload) {
        return GamesServer.call(account, p -> {
            List<Long> starts = p.sessionStarts;
            int days = starts.isEmpty() ? -1
                    : (int) ((System.currentTimeMillis() - starts.get(Math.max(0, starts.size() - 2))) / DAY);
            return new AnnotatedData<>(new PlayerStats(starts.size(), days));
        });
    }
}

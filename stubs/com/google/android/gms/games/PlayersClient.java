/*
 * Stand-in for Play Games' PlayersClient: the signed-in player (each fetch starts a session) and
 * the players met in multiplayer games, page by page.
 */
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

/**
 * Serves the current player and paged played-with lists from server data; forceReload is ignored,
 * whereas Play Games clears cached data first.
 */
public class PlayersClient {

    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        return GamesServer.call(account, p -> {
            p.sessionStarts.add(System.currentTimeMillis());
            return p.toPlayer();
        });
    }

    public Task<AnnotatedData<PlayerBuffer>> loadRecentlyPlayedWithPlayers(int pageSize, boolean forceReload) {
        return GamesServer.call(account, p -> {
            p.playedWithLoaded = 0;
            return nextPage(p, pageSize);
        });
    }

    public Task<AnnotatedData<PlayerBuffer>> loadMoreRecentlyPlayedWithPlayers(int pageSize) {
        return GamesServer.call(account, p -> nextPage(p, pageSize));
    }

    private static AnnotatedData<PlayerBuffer> nextPage(GamesServer.PlayerData p, int pageSize) {
        int from = Math.min(p.playedWithLoaded, p.playedWith.size());
        p.playedWithLoaded = Math.min(p.playedWith.size(), from + Math.max(0, pageSize));
        return new AnnotatedData<>(new PlayerBuffer(p.playedWith.subList(from, p.playedWithLoaded)));
    }
}

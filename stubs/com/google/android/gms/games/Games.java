/*
 * Stand-in for Play Games' Games: hands out the clients for the signed-in account. They all
 * answer from the in-memory server (GamesServer); a client for no account fails every call.
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {

    private Games() {
    }

    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        return new GamesClient(activity, account);
    }

    public static GamesMetadataClient getGamesMetadataClient(Activity activity, GoogleSignInAccount account) {
        return new GamesMetadataClient(activity, account);
    }

    public static NotificationsClient getNotificationsClient(Activity activity, GoogleSignInAccount account) {
        return new NotificationsClient(account);
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient(account);
    }

    public static PlayerStatsClient getPlayerStatsClient(Activity activity, GoogleSignInAccount account) {
        return new PlayerStatsClient(account);
    }

    public static EventsClient getEventsClient(Activity activity, GoogleSignInAccount account) {
        return new EventsClient(account);
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(account);
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(account);
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity, GoogleSignInAccount account) {
        return new SnapshotsClient(activity, account);
    }

    public static RealTimeMultiplayerClient getRealTimeMultiplayerClient(Activity activity, GoogleSignInAccount account) {
        return new RealTimeMultiplayerClient(activity, account);
    }

    public static InvitationsClient getInvitationsClient(Activity activity, GoogleSignInAccount account) {
        return new InvitationsClient(account);
    }

    public static TurnBasedMultiplayerClient getTurnBasedMultiplayerClient(Activity activity, GoogleSignInAccount account) {
        return new TurnBasedMultiplayerClient(activity, account);
    }
}

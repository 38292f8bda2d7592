/*
 * Stand-in for the Google Play Games server: all it keeps, in memory. Per signed-in account the
 * player and what the player's game stored (achievements, events, saved games, notifications,
 * session starts); for the game as a whole its leaderboards and their scores. The clients answer
 * from here, each call on a Task that is already complete. State shared between players (as
 * multiplayer's) belongs here too; it lives as long as the class, across sign-ins.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class GamesServer {

    /** XP that an unlocked achievement adds to the player's level, and the XP of each level. */
    static final int ACHIEVEMENT_XP = 100;
    static final int LEVEL_XP = 1000;
    /** Steps of an achievement first met through increment or setSteps (an incremental one). */
    static final int INCREMENTAL_STEPS = 100;

    /** What the server keeps for one account. */
    static final class PlayerData {
        final String accountName;
        final String playerId;
        final List<Long> sessionStarts = new ArrayList<>();
        long xp;
        long lastLevelUp;
        final Map<String, AchievementData> achievements = new LinkedHashMap<>();
        final Map<String, Long> events = new LinkedHashMap<>();
        final Map<String, SnapshotData> snapshots = new LinkedHashMap<>();
        final Map<String, String> conflicts = new HashMap<>();   // conflict id -> snapshot name
        int conflictCount;
        final Set<Integer> notifications = new HashSet<>();      // NotificationsClient types
        /** Players met in multiplayer games, most recent first, and how many were handed out. */
        final List<Player> playedWith = new ArrayList<>();
        int playedWithLoaded;
        /** What the game was started for (an invitation, a match, a saved game), read once. */
        Bundle activationHint;
        int popupGravity;

        PlayerData(String accountName) {
            this.accountName = accountName;
            this.playerId = "player_" + UUID.nameUUIDFromBytes(accountName.getBytes()).toString().substring(0, 8);
        }

        Player toPlayer() {
            int at = accountName.indexOf('@');
            return new Player(playerId, at > 0 ? accountName.substring(0, at) : accountName, System.currentTimeMillis(), -1,
                    new PlayerLevelInfo(xp, lastLevelUp));
        }
    }

    static final class AchievementData {
        final String id;
        final int type;
        int state;
        int currentSteps;
        long lastUpdated = System.currentTimeMillis();

        AchievementData(String id, int type, int state) {
            this.id = id;
            this.type = type;
            this.state = state;
        }
    }

    static final class SnapshotData {
        final String snapshotId = UUID.randomUUID().toString();
        final String uniqueName;
        byte[] data = new byte[0];
        String description = "";
        String deviceName;
        float coverImageAspectRatio;
        long playedTime = -1;
        long progressValue = -1;
        long lastModified = System.currentTimeMillis();
        /** Snapshots opened and not yet committed; a second open while one is here conflicts. */
        final List<Snapshot> open = new ArrayList<>();

        SnapshotData(String uniqueName) {
            this.uniqueName = uniqueName;
        }
    }

    static final class ScoreEntry {
        final String playerId;
        final String displayName;
        final long rawScore;
        final String scoreTag;
        final long timestamp = System.currentTimeMillis();

        ScoreEntry(String playerId, String displayName, long rawScore, String scoreTag) {
            this.playerId = playerId;
            this.displayName = displayName;
            this.rawScore = rawScore;
            this.scoreTag = scoreTag;
        }
    }

    private static final Map<String, PlayerData> players = new HashMap<>();
    /** Leaderboard id -> every score submitted to it, by any player. */
    static final Map<String, List<ScoreEntry>> leaderboards = new LinkedHashMap<>();

    interface Call<T> {
        T run(PlayerData player) throws Exception;
    }

    /** Runs one request of the signed-in account against the server; a failure fails the Task. */
    static synchronized <T> Task<T> call(GoogleSignInAccount account, Call<T> call) {
        if (account == null) {
            return Task.forException(new IllegalStateException("SIGN_IN_REQUIRED: no signed-in account"));
        }
        PlayerData player = players.get(account.getEmail());
        if (player == null) {
            player = new PlayerData(account.getEmail());
            players.put(account.getEmail(), player);
        }
        try {
            return Task.forResult(call.run(player));
        } catch (Exception e) {
            return Task.forException(e);
        }
    }

    /** The game the activity belongs to, as its server knows it. */
    static Game game(Activity activity, PlayerData player) {
        return new Game(activity.getPackageName(), String.valueOf(activity.getApplicationInfo().loadLabel(activity.getPackageManager())),
                player.achievements.size(), leaderboards.size());
    }
}

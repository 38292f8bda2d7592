/*
 * Stand-in for Play Games' AchievementsClient: the player's achievements, kept by the server.
 * An achievement first met through unlock or reveal is a standard one; one first met through
 * increment or setSteps is incremental and unlocks at its total steps. Unlocking adds XP to the
 * player's level. The achievements window is an Intent the activity starts.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class AchievementsClient {

    private static final int STANDARD = 0, UNLOCKED = 0, REVEALED = 1, HIDDEN = 2;

    private final GoogleSignInAccount account;

    AchievementsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Intent> getAchievementsIntent() {
        return GamesServer.call(account, p -> new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }

    /**
     * forceReload is ignored here, and each load reads the server's current state; Play Games may
     * answer from its local cache unless forceReload is true.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        return GamesServer.call(account, p -> {
            List<Achievement> list = new ArrayList<>();
            for (GamesServer.AchievementData a : p.achievements.values()) {
                // Each incremental achievement has the same total steps, and each achievement
                // gives the same XP, in this stub; Play Games takes both from each achievement's
                // own setup.
                list.add(new Achievement(a.id, a.type, a.state, a.currentSteps, a.type == STANDARD ? 0 : GamesServer.INCREMENTAL_STEPS,
                        GamesServer.ACHIEVEMENT_XP, a.lastUpdated));
            }
            return new AnnotatedData<>(new AchievementBuffer(list));
        });
    }

    public Task<Void> unlockImmediate(String id) {
        return GamesServer.call(account, p -> {
            unlock(p, find(p, id, STANDARD, HIDDEN));
            return null;
        });
    }

    public void unlock(String id) {
        unlockImmediate(id);
    }

    public Task<Void> revealImmediate(String id) {
        return GamesServer.call(account, p -> {
            GamesServer.AchievementData a = find(p, id, STANDARD, REVEALED);
            if (a.state == HIDDEN) {
                a.state = REVEALED;
                a.lastUpdated = System.currentTimeMillis();
            }
            return null;
        });
    }

    public void reveal(String id) {
        revealImmediate(id);
    }

    /** Completes with whether the achievement is unlocked now. */
    public Task<Boolean> incrementImmediate(String id, int numSteps) {
        return GamesServer.call(account, p -> {
            GamesServer.AchievementData a = incremental(p, id);
            return setSteps(p, a, a.currentSteps + numSteps);
        });
    }

    public void increment(String id, int numSteps) {
        incrementImmediate(id, numSteps);
    }

    /** Steps only go up: a lower count than the current one changes nothing. */
    public Task<Boolean> setStepsImmediate(String id, int numSteps) {
        return GamesServer.call(account, p -> {
            GamesServer.AchievementData a = incremental(p, id);
            return setSteps(p, a, Math.max(a.currentSteps, numSteps));
        });
    }

    public void setSteps(String id, int numSteps) {
        setStepsImmediate(id, numSteps);
    }

    /**
     * An unknown id makes a new achievement here instead of failing, as Play Games does for ids
     * the game has not defined.
     */
    private static GamesServer.AchievementData find(GamesServer.PlayerData p, String id, int type, int state) {
        GamesServer.AchievementData a = p.achievements.get(id);
        if (a == null) {
            a = new GamesServer.AchievementData(id, type, state);
            p.achievements.put(id, a);
        }
        return a;
    }

    private static GamesServer.AchievementData incremental(GamesServer.PlayerData p, String id) {
        GamesServer.AchievementData a = find(p, id, Achievement.TYPE_INCREMENTAL, REVEALED);
        if (a.type != Achievement.TYPE_INCREMENTAL) {
            throw new IllegalStateException("Achievement " + id + " is not incremental");
        }
        return a;
    }

    private static boolean setSteps(GamesServer.PlayerData p, GamesServer.AchievementData a, int steps) {
        a.currentSteps = Math.min(steps, GamesServer.INCREMENTAL_STEPS);
        a.lastUpdated = System.currentTimeMillis();
        if (a.state == HIDDEN) {
            a.state = REVEALED;
        }
        if (a.currentSteps == GamesServer.INCREMENTAL_STEPS) {
            unlock(p, a);
        }
        return a.state == UNLOCKED;
    }

    private static void unlock(GamesServer.PlayerData p, GamesServer.AchievementData a) {
        if (a.state == UNLOCKED) {
            return;
        }
        a.state = UNLOCKED;
        a.lastUpdated = System.currentTimeMillis();
        if (a.type == Achievement.TYPE_INCREMENTAL) {
            a.currentSteps = GamesServer.INCREMENTAL_STEPS;
        }
        long level = p.xp / GamesServer.LEVEL_XP;
        p.xp += GamesServer.ACHIEVEMENT_XP;
        if (p.xp / GamesServer.LEVEL_XP > level) {
            p.lastLevelUp = a.lastUpdated;
        }
    }
}

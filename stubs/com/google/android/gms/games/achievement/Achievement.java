/*
 * Stand-in for Play Games' Achievement: one of the player's achievements as the server keeps it.
 * The server knows an achievement by its id only, so the id is also its name.
 */
package com.google.android.gms.games.achievement;

import android.net.Uri;

public class Achievement {

    public static final int TYPE_INCREMENTAL = 1;

    private final String achievementId;
    private final int type;
    private final int state;
    private final int currentSteps;
    private final int totalSteps;
    private final long xpValue;
    private final long lastUpdatedTimestamp;

    public Achievement(String achievementId, int type, int state, int currentSteps, int totalSteps, long xpValue, long lastUpdatedTimestamp) {
        this.achievementId = achievementId;
        this.type = type;
        this.state = state;
        this.currentSteps = currentSteps;
        this.totalSteps = totalSteps;
        this.xpValue = xpValue;
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    public String getAchievementId() {
        return achievementId;
    }

    public String getName() {
        return achievementId;
    }

    public String getDescription() {
        // Always empty here, while the library returns the description set for the achievement.
        return "";
    }

    /** 0 standard or 1 incremental. */
    public int getType() {
        return type;
    }

    /** 0 unlocked, 1 revealed or 2 hidden. */
    public int getState() {
        return state;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public String getFormattedCurrentSteps() {
        // Plain digits here, while the library formats step counts for the locale.
        return String.valueOf(currentSteps);
    }

    public String getFormattedTotalSteps() {
        return String.valueOf(totalSteps);
    }

    public long getXpValue() {
        return xpValue;
    }

    public long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    public Uri getUnlockedImageUri() {
        return null;
    }

    public Uri getRevealedImageUri() {
        return null;
    }
}

/*
 * Stand-in for Play Games' PlayerStats: what the server knows of the player's play. It counts
 * sessions (each time the game fetched the signed-in player) and days since the session before
 * this one; it holds no purchases, and predictions it cannot make are -1 (unset).
 */
package com.google.android.gms.games.stats;

public class PlayerStats {

    private static final float UNSET = -1;

    private final int numberOfSessions;
    private final int daysSinceLastPlayed;

    public PlayerStats(int numberOfSessions, int daysSinceLastPlayed) {
        this.numberOfSessions = numberOfSessions;
        this.daysSinceLastPlayed = daysSinceLastPlayed;
    }

    public int getNumberOfSessions() {
        return numberOfSessions;
    }

    public int getDaysSinceLastPlayed() {
        return daysSinceLastPlayed;
    }

    /**
     * Always 0 here; Play Games reports the player's approximate number of in-app purchases.
     */
    public int getNumberOfPurchases() {
        return 0;
    }

    public float getAverageSessionLength() {
        return UNSET;
    }

    public float getChurnProbability() {
        return UNSET;
    }

    public float getHighSpenderProbability() {
        return UNSET;
    }

    public float getSessionPercentile() {
        return UNSET;
    }

    public float getSpendPercentile() {
        return UNSET;
    }

    public float getSpendProbability() {
        return UNSET;
    }

    public float getTotalSpendNext28Days() {
        return UNSET;
    }
}

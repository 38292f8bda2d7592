/*
 * Stand-in for Play Games' PlayerLevelInfo: the player's level, from the XP the player earned
 * (each unlocked achievement adds XP; every level spans the same XP).
 */
package com.google.android.gms.games;

public class PlayerLevelInfo {

    private static final int MAX_LEVEL = 100;

    private final long currentXpTotal;
    private final long lastLevelUpTimestamp;

    public PlayerLevelInfo(long currentXpTotal, long lastLevelUpTimestamp) {
        this.currentXpTotal = currentXpTotal;
        this.lastLevelUpTimestamp = lastLevelUpTimestamp;
    }

    public long getCurrentXpTotal() {
        return currentXpTotal;
    }

    public long getLastLevelUpTimestamp() {
        return lastLevelUpTimestamp;
    }

    public PlayerLevel getCurrentLevel() {
        return level((int) Math.min(MAX_LEVEL, currentXpTotal / GamesServer.LEVEL_XP + 1));
    }

    public PlayerLevel getNextLevel() {
        return level(Math.min(MAX_LEVEL, getCurrentLevel().getLevelNumber() + 1));
    }

    public boolean isMaxLevel() {
        return getCurrentLevel().getLevelNumber() == MAX_LEVEL;
    }

    private static PlayerLevel level(int number) {
        return new PlayerLevel(number, (long) (number - 1) * GamesServer.LEVEL_XP, (long) number * GamesServer.LEVEL_XP);
    }
}

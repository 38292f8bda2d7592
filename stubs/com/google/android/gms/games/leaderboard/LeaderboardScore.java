/*
 * Stand-in for Play Games' LeaderboardScore: a player's best score in a time span, with its rank.
 */
package com.google.android.gms.games.leaderboard;

import android.net.Uri;

public class LeaderboardScore {

    private final long rank;
    private final long rawScore;
    private final String scoreTag;
    private final long timestampMillis;
    private final String scoreHolderDisplayName;

    public LeaderboardScore(long rank, long rawScore, String scoreTag, long timestampMillis, String scoreHolderDisplayName) {
        this.rank = rank;
        this.rawScore = rawScore;
        this.scoreTag = scoreTag;
        this.timestampMillis = timestampMillis;
        this.scoreHolderDisplayName = scoreHolderDisplayName;
    }

    public long getRank() {
        return rank;
    }

    /**
     * This stub gives plain digits, whereas Play Games returns a localized, formatted rank string.
     */
    public String getDisplayRank() {
        return String.valueOf(rank);
    }

    public long getRawScore() {
        return rawScore;
    }

    /**
     * This stub gives plain digits, whereas Play Games formats the score as the leaderboard is set
     * up to display it.
     */
    public String getDisplayScore() {
        return String.valueOf(rawScore);
    }

    public String getScoreTag() {
        return scoreTag;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    public String getScoreHolderDisplayName() {
        return scoreHolderDisplayName;
    }

    public Uri getScoreHolderHiResImageUri() {
        return null;
    }

    public Uri getScoreHolderIconImageUri() {
        return null;
    }
}

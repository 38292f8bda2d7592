/*
 * Stand-in for Play Games' ScoreSubmissionData: what a submitted score did to the player's best
 * scores, per time span (0 daily, 1 weekly, 2 all time).
 */
package com.google.android.gms.games.leaderboard;

public class ScoreSubmissionData {

    /** The player's best score in a time span after the submission, and whether it is new. */
    public static final class Result {
        public final long rawScore;
        public final String formattedScore;
        public final String scoreTag;
        public final boolean newBest;

        public Result(long rawScore, String scoreTag, boolean newBest) {
            this.rawScore = rawScore;
            // Bare digits here; Play Games formats the score by the leaderboard's score format.
            this.formattedScore = String.valueOf(rawScore);
            this.scoreTag = scoreTag;
            this.newBest = newBest;
        }
    }

    private final String leaderboardId;
    private final String playerId;
    private final Result[] results;

    public ScoreSubmissionData(String leaderboardId, String playerId, Result[] results) {
        this.leaderboardId = leaderboardId;
        this.playerId = playerId;
        this.results = results;
    }

    public String getLeaderboardId() {
        return leaderboardId;
    }

    public String getPlayerId() {
        return playerId;
    }

    public Result getScoreResult(int timeSpan) {
        return results[timeSpan];
    }
}

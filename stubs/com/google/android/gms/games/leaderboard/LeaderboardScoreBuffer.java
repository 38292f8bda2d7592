/*
 * Stand-in for Play Games' LeaderboardScoreBuffer: one page of a leaderboard's scores. It
 * remembers where the page stands, so that the next or previous page can be loaded from it, also
 * after it was released.
 */
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LeaderboardScoreBuffer implements Iterable<LeaderboardScore> {

    private final List<LeaderboardScore> scores;
    private final String leaderboardId;
    private final int timeSpan;
    private final int start;
    private final int size;

    public LeaderboardScoreBuffer(List<LeaderboardScore> scores, String leaderboardId, int timeSpan, int start) {
        this.scores = new ArrayList<>(scores);
        this.leaderboardId = leaderboardId;
        this.timeSpan = timeSpan;
        this.start = start;
        this.size = scores.size();
    }

    @Override
    public Iterator<LeaderboardScore> iterator() {
        return scores.iterator();
    }

    public void release() {
        scores.clear();
    }

    /** The stand-in's own: the page's leaderboard, time span, first index and size. */
    public String getLeaderboardId() {
        return leaderboardId;
    }

    public int getTimeSpan() {
        return timeSpan;
    }

    public int getStart() {
        return start;
    }

    public int getSize() {
        return size;
    }
}

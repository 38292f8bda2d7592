/*
 * Stand-in for Play Games' LeaderboardBuffer: the leaderboards of one load.
 */
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Unlike the Play Games buffer, this stub has no get(int) or getCount() and offers only iteration.
 */
public class LeaderboardBuffer implements Iterable<Leaderboard> {

    private final List<Leaderboard> leaderboards;

    public LeaderboardBuffer(List<Leaderboard> leaderboards) {
        this.leaderboards = new ArrayList<>(leaderboards);
    }

    @Override
    public Iterator<Leaderboard> iterator() {
        return leaderboards.iterator();
    }

    public void release() {
        leaderboards.clear();
    }
}

/*
 * Stand-in for Play Games' TurnBasedMatchBuffer: the matches of one load.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This stub has no get or getCount, unlike Play Games' buffers.
 */
public class TurnBasedMatchBuffer implements Iterable<TurnBasedMatch> {

    private final List<TurnBasedMatch> matches;

    public TurnBasedMatchBuffer(List<TurnBasedMatch> matches) {
        this.matches = new ArrayList<>(matches);
    }

    @Override
    public Iterator<TurnBasedMatch> iterator() {
        return matches.iterator();
    }

    public void release() {
        matches.clear();
    }
}

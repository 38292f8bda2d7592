/*
 * Stand-in for Play Games' AchievementBuffer: the achievements of one load.
 */
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Unlike the Play Games buffer, this stub has no get(int) or getCount() and offers only iteration.
 */
public class AchievementBuffer implements Iterable<Achievement> {

    private final List<Achievement> achievements;

    public AchievementBuffer(List<Achievement> achievements) {
        this.achievements = new ArrayList<>(achievements);
    }

    @Override
    public Iterator<Achievement> iterator() {
        return achievements.iterator();
    }

    public void release() {
        achievements.clear();
    }
}

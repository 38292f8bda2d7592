/*
 * Stand-in for Play Games' EventBuffer: the events of one load.
 */
package com.google.android.gms.games.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Unlike the library's buffer, this one has no get or getCount and can only be iterated.
 */
public class EventBuffer implements Iterable<Event> {

    private final List<Event> events;

    public EventBuffer(List<Event> events) {
        this.events = new ArrayList<>(events);
    }

    @Override
    public Iterator<Event> iterator() {
        return events.iterator();
    }

    public void release() {
        events.clear();
    }
}

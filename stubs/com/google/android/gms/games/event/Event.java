/*
 * Stand-in for Play Games' Event: one of the player's events and the count it reached. The
 * server knows an event by its id only, so the id is also its name.
 */
package com.google.android.gms.games.event;

import android.net.Uri;

public class Event {

    private final String eventId;
    private final long value;

    public Event(String eventId, long value) {
        this.eventId = eventId;
        this.value = value;
    }

    public String getEventId() {
        return eventId;
    }

    public String getName() {
        return eventId;
    }

    public String getDescription() {
        return "";
    }

    public long getValue() {
        return value;
    }

    public String getFormattedValue() {
        return String.valueOf(value);
    }

    public Uri getIconImageUri() {
        return null;
    }

    /**
     * Always true here, while the library reports the event's own visibility.
     */
    public boolean isVisible() {
        return true;
    }
}

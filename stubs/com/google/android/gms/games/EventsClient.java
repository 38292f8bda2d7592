/*
 * Stand-in for Play Games' EventsClient: counts the player's events and loads them back, all of
 * them or those of the given ids that were counted.
 */
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.event.Event;
import com.google.android.gms.games.event.EventBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class EventsClient {

    private final GoogleSignInAccount account;

    EventsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public void increment(String eventId, int incrementAmount) {
        GamesServer.call(account, p -> p.events.merge(eventId, (long) incrementAmount, Long::sum));
    }

    /**
     * forceReload is ignored here, while Play Games may answer from its cache unless it is true.
     */
    public Task<AnnotatedData<EventBuffer>> load(boolean forceReload) {
        return GamesServer.call(account, p -> events(p.events, new ArrayList<>(p.events.keySet())));
    }

    public Task<AnnotatedData<EventBuffer>> loadByIds(boolean forceReload, String... eventIds) {
        return GamesServer.call(account, p -> events(p.events, Arrays.asList(eventIds)));
    }

    private static AnnotatedData<EventBuffer> events(Map<String, Long> counts, List<String> ids) {
        List<Event> events = new ArrayList<>();
        for (String id : ids) {
            if (counts.containsKey(id)) {
                events.add(new Event(id, counts.get(id)));
            }
        }
        return new AnnotatedData<>(new EventBuffer(events));
    }
}

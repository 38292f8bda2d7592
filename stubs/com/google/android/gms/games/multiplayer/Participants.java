/*
 * Part of the Play Games stand-in: the participant lookups that a room and a turn-based match
 * share.
 */
package com.google.android.gms.games.multiplayer;

import java.util.ArrayList;
import java.util.List;

public final class Participants {

    private Participants() {
    }

    public static ArrayList<String> ids(List<Participant> participants) {
        ArrayList<String> ids = new ArrayList<>();
        for (Participant participant : participants) {
            ids.add(participant.getParticipantId());
        }
        return ids;
    }

    /** Throws IllegalStateException when participantId is not among them; where names the holder. */
    public static Participant find(List<Participant> participants, String participantId, String where) {
        for (Participant participant : participants) {
            if (participant.getParticipantId().equals(participantId)) {
                return participant;
            }
        }
        throw new IllegalStateException("Participant " + participantId + " is not in " + where);
    }

    /** Null when the player is not among them. */
    public static String idOfPlayer(List<Participant> participants, String playerId) {
        for (Participant participant : participants) {
            if (participant.getPlayer().getPlayerId().equals(playerId)) {
                return participant.getParticipantId();
            }
        }
        return null;
    }
}

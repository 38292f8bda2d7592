/*
 * Stand-in for Play Games' TurnBasedMatch: a turn-based match as the server held it when it was
 * handed to one player: its data and the data before the last turn, participants, whose turn it
 * is, version, status, and the turn status and rematch chance as that player sees them. Asking it
 * for a participant it does not hold throws IllegalStateException. It is never changed locally.
 * Parcelable: the inbox window and the activation hint hand it over.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.Participants;

import java.util.ArrayList;
import java.util.List;

/**
 * A concrete class in this stub, while Play Games' TurnBasedMatch is an interface.
 */
public class TurnBasedMatch implements Parcelable {

    private final String matchId;
    private final int matchNumber;
    private final int variant;
    private final String creatorId;
    private final long creationTimestamp;
    private final int status;
    private final int turnStatus;
    private final int version;
    private final byte[] data;
    private final byte[] previousMatchData;
    private final String lastUpdaterId;
    private final long lastUpdatedTimestamp;
    private final String pendingParticipantId;
    private final String rematchId;
    private final boolean canRematch;
    private final String description;
    private final String descriptionParticipantId;
    private final int availableAutoMatchSlots;
    private final List<Participant> participants;

    public TurnBasedMatch(String matchId, int matchNumber, int variant, String creatorId, long creationTimestamp, int status,
            int turnStatus, int version, byte[] data, byte[] previousMatchData, String lastUpdaterId, long lastUpdatedTimestamp,
            String pendingParticipantId, String rematchId, boolean canRematch, String description, String descriptionParticipantId,
            int availableAutoMatchSlots, List<Participant> participants) {
        this.matchId = matchId;
        this.matchNumber = matchNumber;
        this.variant = variant;
        this.creatorId = creatorId;
        this.creationTimestamp = creationTimestamp;
        this.status = status;
        this.turnStatus = turnStatus;
        this.version = version;
        this.data = data;
        this.previousMatchData = previousMatchData;
        this.lastUpdaterId = lastUpdaterId;
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
        this.pendingParticipantId = pendingParticipantId;
        this.rematchId = rematchId;
        this.canRematch = canRematch;
        this.description = description;
        this.descriptionParticipantId = descriptionParticipantId;
        this.availableAutoMatchSlots = availableAutoMatchSlots;
        this.participants = new ArrayList<>(participants);
    }

    public String getMatchId() {
        return matchId;
    }

    public int getMatchNumber() {
        return matchNumber;
    }

    public int getVariant() {
        return variant;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public int getStatus() {
        return status;
    }

    public int getTurnStatus() {
        return turnStatus;
    }

    public int getVersion() {
        return version;
    }

    /** Null until a turn gives the match data. */
    public byte[] getData() {
        return data;
    }

    public byte[] getPreviousMatchData() {
        return previousMatchData;
    }

    public String getLastUpdaterId() {
        return lastUpdaterId;
    }

    public long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    /** Null when no participant is to play (auto-match, or the match is over). */
    public String getPendingParticipantId() {
        return pendingParticipantId;
    }

    public String getRematchId() {
        return rematchId;
    }

    public boolean canRematch() {
        return canRematch;
    }

    /**
     * Always false in this stub. Play Games answers true while local changes to the match have not
     * yet reached the server.
     */
    public boolean isLocallyModified() {
        return false;
    }

    public String getDescription() {
        return description;
    }

    public String getDescriptionParticipantId() {
        return descriptionParticipantId;
    }

    public Participant getDescriptionParticipant() {
        return getParticipant(descriptionParticipantId);
    }

    public int getAvailableAutoMatchSlots() {
        return availableAutoMatchSlots;
    }

    public ArrayList<String> getParticipantIds() {
        return Participants.ids(participants);
    }

    public Participant getParticipant(String participantId) {
        return Participants.find(participants, participantId, "match " + matchId);
    }

    public int getParticipantStatus(String participantId) {
        return getParticipant(participantId).getStatus();
    }

    /** Null when the player is not in the match. */
    public String getParticipantId(String playerId) {
        return Participants.idOfPlayer(participants, playerId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(matchId);
        out.writeInt(matchNumber);
        out.writeInt(variant);
        out.writeString(creatorId);
        out.writeLong(creationTimestamp);
        out.writeInt(status);
        out.writeInt(turnStatus);
        out.writeInt(version);
        out.writeByteArray(data);
        out.writeByteArray(previousMatchData);
        out.writeString(lastUpdaterId);
        out.writeLong(lastUpdatedTimestamp);
        out.writeString(pendingParticipantId);
        out.writeString(rematchId);
        out.writeInt(canRematch ? 1 : 0);
        out.writeString(description);
        out.writeString(descriptionParticipantId);
        out.writeInt(availableAutoMatchSlots);
        out.writeTypedList(participants);
    }

    public static final Creator<TurnBasedMatch> CREATOR = new Creator<TurnBasedMatch>() {
        @Override
        public TurnBasedMatch createFromParcel(Parcel in) {
            return new TurnBasedMatch(in.readString(), in.readInt(), in.readInt(), in.readString(), in.readLong(), in.readInt(), in.readInt(),
                    in.readInt(), in.createByteArray(), in.createByteArray(), in.readString(), in.readLong(), in.readString(), in.readString(),
                    in.readInt() == 1, in.readString(), in.readString(), in.readInt(), in.createTypedArrayList(Participant.CREATOR));
        }

        @Override
        public TurnBasedMatch[] newArray(int size) {
            return new TurnBasedMatch[size];
        }
    };
}

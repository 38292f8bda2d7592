/*
 * Stand-in for Play Games' Room: a real-time room as the server held it when it was handed out,
 * with its participants. Asking it for a participant it does not hold throws
 * IllegalStateException. Parcelable: the waiting-room window hands it back.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.Participants;

import java.util.ArrayList;
import java.util.List;

/**
 * A concrete class in this stub, while Play Games' Room is an interface that the library
 * implements.
 */
public class Room implements Parcelable {

    private final String roomId;
    private final String creatorId;
    private final long creationTimestamp;
    private final String description;
    private final int variant;
    private final int status;
    private final Bundle autoMatchCriteria;
    private final int autoMatchWaitEstimateSeconds;
    private final List<Participant> participants;

    public Room(String roomId, String creatorId, long creationTimestamp, String description, int variant, int status,
            Bundle autoMatchCriteria, int autoMatchWaitEstimateSeconds, List<Participant> participants) {
        this.roomId = roomId;
        this.creatorId = creatorId;
        this.creationTimestamp = creationTimestamp;
        this.description = description;
        this.variant = variant;
        this.status = status;
        this.autoMatchCriteria = autoMatchCriteria;
        this.autoMatchWaitEstimateSeconds = autoMatchWaitEstimateSeconds;
        this.participants = new ArrayList<>(participants);
    }

    public String getRoomId() {
        return roomId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public String getDescription() {
        return description;
    }

    public int getVariant() {
        return variant;
    }

    public int getStatus() {
        return status;
    }

    /** Null for a room without auto-matching. */
    public Bundle getAutoMatchCriteria() {
        return autoMatchCriteria;
    }

    /** -1 when the server has no estimate. */
    public int getAutoMatchWaitEstimateSeconds() {
        return autoMatchWaitEstimateSeconds;
    }

    public ArrayList<String> getParticipantIds() {
        return Participants.ids(participants);
    }

    public Participant getParticipant(String participantId) {
        return Participants.find(participants, participantId, "room " + roomId);
    }

    public int getParticipantStatus(String participantId) {
        return getParticipant(participantId).getStatus();
    }

    /** Null when the player is not in the room. */
    public String getParticipantId(String playerId) {
        return Participants.idOfPlayer(participants, playerId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(roomId);
        out.writeString(creatorId);
        out.writeLong(creationTimestamp);
        out.writeString(description);
        out.writeInt(variant);
        out.writeInt(status);
        out.writeBundle(autoMatchCriteria);
        out.writeInt(autoMatchWaitEstimateSeconds);
        out.writeTypedList(participants);
    }

    public static final Creator<Room> CREATOR = new Creator<Room>() {
        @Override
        public Room createFromParcel(Parcel in) {
            return new Room(in.readString(), in.readString(), in.readLong(), in.readString(), in.readInt(), in.readInt(), in.readBundle(),
                    in.readInt(), in.createTypedArrayList(Participant.CREATOR));
        }

        @Override
        public Room[] newArray(int size) {
            return new Room[size];
        }
    };
}

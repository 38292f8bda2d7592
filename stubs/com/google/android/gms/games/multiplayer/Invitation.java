/*
 * Stand-in for Play Games' Invitation: another player's invitation to a real-time room or a
 * turn-based match, as the invited player receives it. Parcelable: windows hand it back.
 */
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.Game;

/**
 * In Play Games, Invitation is an interface that also lists the invited participants through
 * getParticipants(). This stub is a concrete class and keeps no participant list.
 */
public class Invitation implements Parcelable {

    public static final int INVITATION_TYPE_REAL_TIME = 0;
    public static final int INVITATION_TYPE_TURN_BASED = 1;

    private final String invitationId;
    private final int invitationType;
    private final Participant inviter;
    private final Game game;
    private final long creationTimestamp;
    private final int variant;
    private final int availableAutoMatchSlots;

    public Invitation(String invitationId, int invitationType, Participant inviter, Game game, long creationTimestamp, int variant,
            int availableAutoMatchSlots) {
        this.invitationId = invitationId;
        this.invitationType = invitationType;
        this.inviter = inviter;
        this.game = game;
        this.creationTimestamp = creationTimestamp;
        this.variant = variant;
        this.availableAutoMatchSlots = availableAutoMatchSlots;
    }

    public String getInvitationId() {
        return invitationId;
    }

    public int getInvitationType() {
        return invitationType;
    }

    public Participant getInviter() {
        return inviter;
    }

    public Game getGame() {
        return game;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public int getVariant() {
        return variant;
    }

    public int getAvailableAutoMatchSlots() {
        return availableAutoMatchSlots;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(invitationId);
        out.writeInt(invitationType);
        out.writeParcelable(inviter, flags);
        out.writeParcelable(game, flags);
        out.writeLong(creationTimestamp);
        out.writeInt(variant);
        out.writeInt(availableAutoMatchSlots);
    }

    public static final Creator<Invitation> CREATOR = new Creator<Invitation>() {
        @Override
        public Invitation createFromParcel(Parcel in) {
            return new Invitation(in.readString(), in.readInt(), in.readParcelable(Participant.class.getClassLoader(), Participant.class),
                    in.readParcelable(Game.class.getClassLoader(), Game.class), in.readLong(), in.readInt(), in.readInt());
        }

        @Override
        public Invitation[] newArray(int size) {
            return new Invitation[size];
        }
    };
}

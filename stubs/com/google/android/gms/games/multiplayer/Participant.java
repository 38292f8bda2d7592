/*
 * Stand-in for Play Games' Participant: a player as one room or match knows it, under the id it
 * has there, with its status there (invited, joined, declined, left, finished), whether it is
 * connected to the room and its result. Parcelable, as it travels inside rooms and matches.
 */
package com.google.android.gms.games.multiplayer;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.Player;

public class Participant implements Parcelable {

    private final String participantId;
    private final Player player;
    private final int status;
    private final boolean connectedToRoom;
    private final ParticipantResult result;

    public Participant(String participantId, Player player, int status, boolean connectedToRoom, ParticipantResult result) {
        this.participantId = participantId;
        this.player = player;
        this.status = status;
        this.connectedToRoom = connectedToRoom;
        this.result = result;
    }

    public String getParticipantId() {
        return participantId;
    }

    public Player getPlayer() {
        return player;
    }

    public String getDisplayName() {
        // With a null player this stub throws NullPointerException; Play Games still gives a name
        // for a participant whose player is unknown.
        return player.getDisplayName();
    }

    public Uri getHiResImageUri() {
        return player.getHiResImageUri();
    }

    public Uri getIconImageUri() {
        return player.getIconImageUri();
    }

    public int getStatus() {
        return status;
    }

    public boolean isConnectedToRoom() {
        return connectedToRoom;
    }

    public ParticipantResult getResult() {
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(participantId);
        out.writeParcelable(player, flags);
        out.writeInt(status);
        out.writeInt(connectedToRoom ? 1 : 0);
        out.writeParcelable(result, flags);
    }

    public static final Creator<Participant> CREATOR = new Creator<Participant>() {
        @Override
        public Participant createFromParcel(Parcel in) {
            return new Participant(in.readString(), in.readParcelable(Player.class.getClassLoader(), Player.class), in.readInt(),
                    in.readInt() == 1, in.readParcelable(ParticipantResult.class.getClassLoader(), ParticipantResult.class));
        }

        @Override
        public Participant[] newArray(int size) {
            return new Participant[size];
        }
    };
}

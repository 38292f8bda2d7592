/*
 * Stand-in for Play Games' ParticipantResult: how one participant of a turn-based match ended
 * (win, loss, tie...) and at which place. -1 for both until the match gives one.
 */
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Play Games class defines MATCH_RESULT_* and PLACING_UNINITIALIZED constants for result and
 * placing. This stub defines none of them, so callers pass plain ints.
 */
public class ParticipantResult implements Parcelable {

    private final String participantId;
    private final int result;
    private final int placing;

    public ParticipantResult(String participantId, int result, int placing) {
        this.participantId = participantId;
        this.result = result;
        this.placing = placing;
    }

    public String getParticipantId() {
        return participantId;
    }

    public int getResult() {
        return result;
    }

    public int getPlacing() {
        return placing;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(participantId);
        out.writeInt(result);
        out.writeInt(placing);
    }

    public static final Creator<ParticipantResult> CREATOR = new Creator<ParticipantResult>() {
        @Override
        public ParticipantResult createFromParcel(Parcel in) {
            return new ParticipantResult(in.readString(), in.readInt(), in.readInt());
        }

        @Override
        public ParticipantResult[] newArray(int size) {
            return new ParticipantResult[size];
        }
    };
}

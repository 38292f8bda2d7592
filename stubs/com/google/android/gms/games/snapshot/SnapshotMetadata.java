/*
 * Stand-in for Play Games' SnapshotMetadata: what the server keeps about a saved game besides its
 * bytes. The saved-game window hands it back in an Intent, so it is Parcelable.
 */
package com.google.android.gms.games.snapshot;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.Game;
import com.google.android.gms.games.Player;

public class SnapshotMetadata implements Parcelable {

    private final String snapshotId;
    private final String uniqueName;
    private final String description;
    private final String deviceName;
    private final float coverImageAspectRatio;
    private final long lastModifiedTimestamp;
    private final long playedTime;
    private final long progressValue;
    private final Game game;
    private final Player owner;

    public SnapshotMetadata(String snapshotId, String uniqueName, String description, String deviceName, float coverImageAspectRatio,
            long lastModifiedTimestamp, long playedTime, long progressValue, Game game, Player owner) {
        this.snapshotId = snapshotId;
        this.uniqueName = uniqueName;
        this.description = description;
        this.deviceName = deviceName;
        this.coverImageAspectRatio = coverImageAspectRatio;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
        this.playedTime = playedTime;
        this.progressValue = progressValue;
        this.game = game;
        this.owner = owner;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getDescription() {
        return description;
    }

    /** The device that last saved it; null until it is first saved. */
    public String getDeviceName() {
        return deviceName;
    }

    /** Width over height of the cover image; 0 without one. The server hosts no images. */
    public float getCoverImageAspectRatio() {
        return coverImageAspectRatio;
    }

    public Uri getCoverImageUri() {
        // Always null here, even when the aspect ratio shows a cover image; Play Games gives the
        // cover image's URI whenever the saved game has one.
        return null;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    /** -1 until a save sets it, as is the progress value. */
    public long getPlayedTime() {
        return playedTime;
    }

    public long getProgressValue() {
        return progressValue;
    }

    public Game getGame() {
        return game;
    }

    public Player getOwner() {
        return owner;
    }

    /** Saves reach the server at once, so none is ever pending. */
    public boolean hasChangePending() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(snapshotId);
        out.writeString(uniqueName);
        out.writeString(description);
        out.writeString(deviceName);
        out.writeFloat(coverImageAspectRatio);
        out.writeLong(lastModifiedTimestamp);
        out.writeLong(playedTime);
        out.writeLong(progressValue);
        game.writeToParcel(out, flags);
        owner.writeToParcel(out, flags);
    }

    public static final Creator<SnapshotMetadata> CREATOR = new Creator<SnapshotMetadata>() {
        @Override
        public SnapshotMetadata createFromParcel(Parcel in) {
            return new SnapshotMetadata(in.readString(), in.readString(), in.readString(), in.readString(), in.readFloat(),
                    in.readLong(), in.readLong(), in.readLong(), Game.CREATOR.createFromParcel(in), Player.CREATOR.createFromParcel(in));
        }

        @Override
        public SnapshotMetadata[] newArray(int size) {
            return new SnapshotMetadata[size];
        }
    };
}

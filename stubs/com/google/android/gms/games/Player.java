/*
 * Stand-in for Play Games' Player: a player as the server knows it, made from the account the
 * player signed in with. It travels in Intents and Bundles, so it is Parcelable.
 */
package com.google.android.gms.games;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A class here; in Play Games, Player is an interface.
 */
public class Player implements Parcelable {

    private final String playerId;
    private final String displayName;
    private final long retrievedTimestamp;
    private final long lastPlayedWithTimestamp;
    private final PlayerLevelInfo levelInfo;

    public Player(String playerId, String displayName, long retrievedTimestamp, long lastPlayedWithTimestamp, PlayerLevelInfo levelInfo) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.retrievedTimestamp = retrievedTimestamp;
        this.lastPlayedWithTimestamp = lastPlayedWithTimestamp;
        this.levelInfo = levelInfo;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getRetrievedTimestamp() {
        return retrievedTimestamp;
    }

    /** -1 when the signed-in player has not played a multiplayer game with this player. */
    public long getLastPlayedWithTimestamp() {
        return lastPlayedWithTimestamp;
    }

    public PlayerLevelInfo getLevelInfo() {
        return levelInfo;
    }

    /** The server keeps no titles or images of players. */
    public String getTitle() {
        return null;
    }

    public Uri getBannerImageLandscapeUri() {
        return null;
    }

    public Uri getBannerImagePortraitUri() {
        return null;
    }

    public Uri getHiResImageUri() {
        return null;
    }

    /**
     * Always null here; Play Games gives a URI when the player has an icon.
     */
    public Uri getIconImageUri() {
        return null;
    }

    public boolean hasHiResImage() {
        return false;
    }

    public boolean hasIconImage() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(playerId);
        out.writeString(displayName);
        out.writeLong(retrievedTimestamp);
        out.writeLong(lastPlayedWithTimestamp);
        out.writeLong(levelInfo.getCurrentXpTotal());
        out.writeLong(levelInfo.getLastLevelUpTimestamp());
    }

    public static final Creator<Player> CREATOR = new Creator<Player>() {
        @Override
        public Player createFromParcel(Parcel in) {
            return new Player(in.readString(), in.readString(), in.readLong(), in.readLong(), new PlayerLevelInfo(in.readLong(), in.readLong()));
        }

        @Override
        public Player[] newArray(int size) {
            return new Player[size];
        }
    };
}

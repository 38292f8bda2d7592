/*
 * Stand-in for Play Games' Game: the game's metadata as its server knows it, the app's package
 * and label and how many achievements and leaderboards it holds. Parcelable, as it travels
 * inside other Parcelables.
 */
package com.google.android.gms.games;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class Game implements Parcelable {

    private final String applicationId;
    private final String displayName;
    private final int achievementTotalCount;
    private final int leaderboardCount;

    public Game(String applicationId, String displayName, int achievementTotalCount, int leaderboardCount) {
        this.applicationId = applicationId;
        this.displayName = displayName;
        this.achievementTotalCount = achievementTotalCount;
        this.leaderboardCount = leaderboardCount;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getAchievementTotalCount() {
        return achievementTotalCount;
    }

    public int getLeaderboardCount() {
        return leaderboardCount;
    }

    /** The server keeps no store listing: no description, developer, categories or images. */
    public String getDescription() {
        return "";
    }

    public String getDeveloperName() {
        return "";
    }

    public String getPrimaryCategory() {
        return null;
    }

    public String getSecondaryCategory() {
        return null;
    }

    public String getThemeColor() {
        return "";
    }

    public Uri getFeaturedImageUri() {
        return null;
    }

    public Uri getHiResImageUri() {
        return null;
    }

    public Uri getIconImageUri() {
        return null;
    }

    /** What the stand-in serves: saved games and both kinds of multiplayer. */
    public boolean areSnapshotsEnabled() {
        // These are fixed here; in Play Games they follow how the game is set up on the server.
        return true;
    }

    public boolean isRealTimeMultiplayerEnabled() {
        return true;
    }

    public boolean isTurnBasedMultiplayerEnabled() {
        return true;
    }

    public boolean hasGamepadSupport() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(applicationId);
        out.writeString(displayName);
        out.writeInt(achievementTotalCount);
        out.writeInt(leaderboardCount);
    }

    public static final Creator<Game> CREATOR = new Creator<Game>() {
        @Override
        public Game createFromParcel(Parcel in) {
            return new Game(in.readString(), in.readString(), in.readInt(), in.readInt());
        }

        @Override
        public Game[] newArray(int size) {
            return new Game[size];
        }
    };
}

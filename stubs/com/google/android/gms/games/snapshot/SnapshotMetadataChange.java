/*
 * Stand-in for Play Games' SnapshotMetadataChange: the metadata a save changes; what is not set
 * stays as it was.
 */
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

public class SnapshotMetadataChange {

    public static final SnapshotMetadataChange EMPTY_CHANGE = new Builder().build();

    public static final class Builder {
        private final SnapshotMetadataChange change = new SnapshotMetadataChange();

        public Builder setDescription(String description) {
            change.description = description;
            return this;
        }

        public Builder setCoverImage(Bitmap coverImage) {
            change.coverImage = coverImage;
            return this;
        }

        public Builder setProgressValue(long progressValue) {
            change.progressValue = progressValue;
            return this;
        }

        public Builder setPlayedTimeMillis(long playedTimeMillis) {
            change.playedTimeMillis = playedTimeMillis;
            return this;
        }

        public SnapshotMetadataChange build() {
            SnapshotMetadataChange built = new SnapshotMetadataChange();
            built.description = change.description;
            built.coverImage = change.coverImage;
            built.progressValue = change.progressValue;
            built.playedTimeMillis = change.playedTimeMillis;
            return built;
        }
    }

    private String description;
    private Bitmap coverImage;
    private Long progressValue;
    private Long playedTimeMillis;

    public String getDescription() {
        return description;
    }

    public Bitmap getCoverImage() {
        return coverImage;
    }

    public Long getProgressValue() {
        return progressValue;
    }

    public Long getPlayedTimeMillis() {
        return playedTimeMillis;
    }
}

/*
 * Stand-in for Play Games' SnapshotsClient: the player's saved games, kept by the server. Opening
 * a name that is already open and not yet committed is a conflict: with the manual policy (-1)
 * it comes back to be resolved; any other policy, and open without one, hands out the server's
 * copy. A commit, a resolved conflict or a delete closes every open copy of the name. The
 * saved-game window is an Intent the activity starts; it holds each saved game's metadata under
 * its unique name, as the pick to hand back.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved games sit in the player's server data, keyed by unique name, and each keeps a list of open
 * copies. Open adds to that list or, under the manual policy, records a conflict id. Save, used by
 * both commit and resolve, rewrites the data and metadata and empties the list.
 */
public class SnapshotsClient {

    private static final int RESOLUTION_POLICY_MANUAL = -1;
    private static final int MAX_DATA_SIZE = 3 * 1024 * 1024;
    private static final int MAX_COVER_IMAGE_SIZE = 800 * 1024;

    /** What opening a saved game gives: the opened game, or a conflict to resolve. */
    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    /** The server's copy, the open copy it conflicts with, and contents to write the resolution to. */
    public static class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;
        private final SnapshotContents resolutionContents = new SnapshotContents(new byte[0]);

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }

        public SnapshotContents getResolutionSnapshotContents() {
            return resolutionContents;
        }
    }

    private final Activity activity;
    private final GoogleSignInAccount account;

    SnapshotsClient(Activity activity, GoogleSignInAccount account) {
        this.activity = activity;
        this.account = account;
    }

    public Task<Integer> getMaxDataSize() {
        // Always 3 MB here; Play Games guarantees at least 3 MB and may report more.
        return GamesServer.call(account, p -> MAX_DATA_SIZE);
    }

    public Task<Integer> getMaxCoverImageSize() {
        // Always 800 KB here; Play Games guarantees at least 800 KB and may report more.
        return GamesServer.call(account, p -> MAX_COVER_IMAGE_SIZE);
    }

    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        return GamesServer.call(account, p -> {
            Intent intent = new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT").putExtra("title", title)
                    .putExtra("allowAddButton", allowAddButton).putExtra("allowDelete", allowDelete).putExtra("maxSnapshots", maxSnapshots);
            int shown = 0;
            for (GamesServer.SnapshotData data : p.snapshots.values()) {
                if (maxSnapshots >= 0 && shown++ >= maxSnapshots) {
                    break;
                }
                intent.putExtra(data.uniqueName, metadata(p, data));
            }
            return intent;
        });
    }

    /**
     * forceReload is ignored here; Play Games would clear cached data and fetch again.
     */
    public Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload) {
        return GamesServer.call(account, p -> {
            List<SnapshotMetadata> list = new ArrayList<>();
            for (GamesServer.SnapshotData data : p.snapshots.values()) {
                list.add(metadata(p, data));
            }
            return new AnnotatedData<>(new SnapshotMetadataBuffer(list));
        });
    }

    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound) {
        return open(fileName, createIfNotFound, 0);
    }

    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound, int conflictPolicy) {
        return GamesServer.call(account, p -> {
            GamesServer.SnapshotData data = p.snapshots.get(fileName);
            if (data == null && !createIfNotFound) {
                throw new IllegalArgumentException("Snapshot not found: " + fileName);
            }
            if (data == null) {
                data = new GamesServer.SnapshotData(fileName);
                p.snapshots.put(fileName, data);
            }
            // Play Games resolves a non-manual policy by that policy's rule, such as longest play
            // time or most recent change; here the policy is only checked for being manual.
            if (!data.open.isEmpty() && conflictPolicy == RESOLUTION_POLICY_MANUAL) {
                String conflictId = fileName + "-conflict-" + (++p.conflictCount);
                p.conflicts.put(conflictId, fileName);
                return new DataOrConflict<Snapshot>(null, new SnapshotConflict(conflictId, snapshot(p, data),
                        data.open.get(data.open.size() - 1)));
            }
            Snapshot opened = snapshot(p, data);
            data.open.add(opened);
            return new DataOrConflict<>(opened, null);
        });
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        return GamesServer.call(account, p -> {
            snapshot.getSnapshotContents().close();
            return metadata(p, save(p, snapshot.getMetadata().getSnapshotId(), snapshot.getSnapshotContents(), metadataChange));
        });
    }

    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, String snapshotId, SnapshotMetadataChange metadataChange,
            SnapshotContents snapshotContents) {
        return GamesServer.call(account, p -> {
            if (p.conflicts.remove(conflictId) == null) {
                throw new IllegalArgumentException("Unknown conflict: " + conflictId);
            }
            return new DataOrConflict<>(snapshot(p, save(p, snapshotId, snapshotContents, metadataChange)), null);
        });
    }

    public Task<String> delete(SnapshotMetadata metadata) {
        return GamesServer.call(account, p -> {
            GamesServer.SnapshotData data = find(p, metadata.getSnapshotId());
            p.snapshots.remove(data.uniqueName);
            return data.snapshotId;
        });
    }

    private static GamesServer.SnapshotData find(GamesServer.PlayerData p, String snapshotId) {
        for (GamesServer.SnapshotData data : p.snapshots.values()) {
            if (data.snapshotId.equals(snapshotId)) {
                return data;
            }
        }
        throw new IllegalArgumentException("Snapshot not found: " + snapshotId);
    }

    private static GamesServer.SnapshotData save(GamesServer.PlayerData p, String snapshotId, SnapshotContents contents,
            SnapshotMetadataChange change) throws Exception {
        GamesServer.SnapshotData data = find(p, snapshotId);
        byte[] bytes = contents.readFully();
        if (bytes.length > MAX_DATA_SIZE) {
            throw new IllegalArgumentException("Snapshot data is larger than " + MAX_DATA_SIZE + " bytes");
        }
        data.data = bytes;
        if (change.getDescription() != null) {
            data.description = change.getDescription();
        }
        if (change.getCoverImage() != null) {
            // Only the cover image's aspect ratio is kept; the image itself is not stored, whereas
            // Play Games keeps it and offers its URI in the metadata.
            data.coverImageAspectRatio = (float) change.getCoverImage().getWidth() / change.getCoverImage().getHeight();
        }
        if (change.getProgressValue() != null) {
            data.progressValue = change.getProgressValue();
        }
        if (change.getPlayedTimeMillis() != null) {
            data.playedTime = change.getPlayedTimeMillis();
        }
        data.deviceName = Build.MODEL;
        data.lastModified = System.currentTimeMillis();
        data.open.clear();
        return data;
    }

    private Snapshot snapshot(GamesServer.PlayerData p, GamesServer.SnapshotData data) {
        return new Snapshot(metadata(p, data), new SnapshotContents(data.data));
    }

    private SnapshotMetadata metadata(GamesServer.PlayerData p, GamesServer.SnapshotData data) {
        return new SnapshotMetadata(data.snapshotId, data.uniqueName, data.description, data.deviceName, data.coverImageAspectRatio,
                data.lastModified, data.playedTime, data.progressValue, GamesServer.game(activity, p), p.toPlayer());
    }
}

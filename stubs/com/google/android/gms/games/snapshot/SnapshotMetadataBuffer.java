/*
 * Stand-in for Play Games' SnapshotMetadataBuffer: the saved games of one load.
 */
package com.google.android.gms.games.snapshot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This stub has no get or getCount, unlike Play Games' buffers.
 */
public class SnapshotMetadataBuffer implements Iterable<SnapshotMetadata> {

    private final List<SnapshotMetadata> snapshots;

    public SnapshotMetadataBuffer(List<SnapshotMetadata> snapshots) {
        this.snapshots = new ArrayList<>(snapshots);
    }

    @Override
    public Iterator<SnapshotMetadata> iterator() {
        return snapshots.iterator();
    }

    public void release() {
        snapshots.clear();
    }
}

/*
 * Stand-in for Play Games' SnapshotContents: the bytes of an opened saved game. Writing replaces
 * them; once closed they can be read but no longer written.
 */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {

    private byte[] data;
    private boolean closed;

    public SnapshotContents(byte[] data) {
        this.data = data.clone();
    }

    public byte[] readFully() throws IOException {
        return data.clone();
    }

    public boolean writeBytes(byte[] content) {
        if (closed) {
            return false;
        }
        data = content.clone();
        return true;
    }

    public void close() {
        closed = true;
    }
}

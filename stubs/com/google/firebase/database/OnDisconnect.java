/*
 * Part of the stand-in for the Firebase Realtime Database (a server that cannot be had here):
 * writes the database makes at a place when this client goes offline. Each is registered with
 * the database (its listener says so) and runs at the next disconnect.
 */
package com.google.firebase.database;

import java.util.Map;

public class OnDisconnect {

	private final DatabaseReference ref;

	OnDisconnect(DatabaseReference ref) {
		this.ref = ref;
	}

	public void setValue(Object value, DatabaseReference.CompletionListener listener) {
		setValue(value, null, listener);
	}

	public void setValue(Object value, String priority, DatabaseReference.CompletionListener listener) {
		ref.db.onDisconnect(ref, root -> root.set(ref.path, Node.of(value, System.currentTimeMillis()).withPriority(priority)), listener);
	}

	public void removeValue(DatabaseReference.CompletionListener listener) {
		ref.db.onDisconnect(ref, root -> root.set(ref.path, Node.EMPTY), listener);
	}

	public void updateChildren(Map<String, Object> update, DatabaseReference.CompletionListener listener) {
		ref.db.onDisconnect(ref, root -> ref.update(update, System.currentTimeMillis()).apply(root), listener);
	}

	/** Drops the writes registered here and below. */
	public void cancel(DatabaseReference.CompletionListener listener) {
		ref.db.onDisconnect(ref, null, listener);
	}
}

/*
 * Part of the stand-in for the Firebase Realtime Database (a server that cannot be had here):
 * a place in the JSON tree, where data is written and from which queries start.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

public class DatabaseReference extends Query {

	public interface CompletionListener {
		void onComplete(DatabaseError error, DatabaseReference ref);
	}

	DatabaseReference(FirebaseDatabase db, List<String> path) {
		super(db, path);
	}

	public DatabaseReference child(String pathString) {
		List<String> childPath = new ArrayList<>(path);
		// Segments go unchecked here; the real SDK throws a DatabaseException for a path holding
		// '.', '#', '$', '[' or ']'.
		childPath.addAll(FirebaseDatabase.parse(pathString));
		return new DatabaseReference(db, childPath);
	}

	/** Null at the root. */
	public String getKey() {
		return path.isEmpty() ? null : path.get(path.size() - 1);
	}

	/** Null at the root. */
	public DatabaseReference getParent() {
		return path.isEmpty() ? null : new DatabaseReference(db, path.subList(0, path.size() - 1));
	}

	public DatabaseReference getRoot() {
		return new DatabaseReference(db, new ArrayList<>());
	}

	public OnDisconnect onDisconnect() {
		return new OnDisconnect(this);
	}

	/** A child under a new key that sorts after every key pushed before it. */
	public DatabaseReference push() {
		return child(db.pushKey());
	}

	/** Replaces the data here, its priority included; null removes it. */
	public void setValue(Object value, CompletionListener listener) {
		setValue(value, null, listener);
	}

	public void setValue(Object value, Object priority, CompletionListener listener) {
		Node node = Node.of(value, System.currentTimeMillis()).withPriority(priority);
		db.write(this, root -> root.set(path, node), listener);
	}

	public void setPriority(Object priority, CompletionListener listener) {
		db.write(this, root -> root.set(path, root.get(path).withPriority(priority)), listener);
	}

	public void removeValue(CompletionListener listener) {
		setValue(null, listener);
	}

	/** Sets each child path of the map at once; the other children stay. */
	public void updateChildren(Map<String, Object> update, CompletionListener listener) {
		db.write(this, update(update, System.currentTimeMillis()), listener);
	}

	UnaryOperator<Node> update(Map<String, Object> update, long now) {
		Map<List<String>, Node> nodes = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : update.entrySet()) {
			nodes.put(child(e.getKey()).path, Node.of(e.getValue(), now));
		}
		return root -> {
			for (Map.Entry<List<String>, Node> e : nodes.entrySet()) root = root.set(e.getKey(), e.getValue());
			return root;
		};
	}

	public void runTransaction(Transaction.Handler handler) {
		db.transaction(this, handler);
	}
}

/*
 * Part of the stand-in for the Firebase Realtime Database (a server that cannot be had here):
 * a view of the children at a place: ordered by priority (the default), key, value or a child's
 * value, then by key; cut by startAt / endAt / equalTo bounds and a first or last limit.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class Query {

	private static final int BY_PRIORITY = 0, BY_KEY = 1, BY_VALUE = 2, BY_CHILD = 3;

	final FirebaseDatabase db;
	final List<String> path;
	private int orderBy = BY_PRIORITY;
	private List<String> childPath;
	private boolean hasStart, hasEnd, fromLast;
	private Object startValue, endValue;
	private String startKey, endKey;
	private int limit;

	Query(FirebaseDatabase db, List<String> path) {
		this.db = db;
		this.path = path;
	}

	private Query copy() {
		Query q = new Query(db, path);
		q.orderBy = orderBy;
		q.childPath = childPath;
		q.hasStart = hasStart;
		q.hasEnd = hasEnd;
		q.fromLast = fromLast;
		q.startValue = startValue;
		q.endValue = endValue;
		q.startKey = startKey;
		q.endKey = endKey;
		q.limit = limit;
		return q;
	}

	private Query order(int by, String child) {
		Query q = copy();
		// A second orderBy call replaces the first here; the real SDK throws.
		q.orderBy = by;
		q.childPath = child == null ? null : FirebaseDatabase.parse(child);
		return q;
	}

	public Query orderByChild(String path) { return order(BY_CHILD, path); }

	public Query orderByKey() { return order(BY_KEY, null); }

	public Query orderByPriority() { return order(BY_PRIORITY, null); }

	public Query orderByValue() { return order(BY_VALUE, null); }

	private Query start(Object value, String key) {
		Query q = copy();
		// The real SDK throws on a second startAt or equalTo; here the later bound replaces the
		// earlier.
		q.hasStart = true;
		q.startValue = Node.normalize(value);
		q.startKey = key;
		return q;
	}

	private Query end(Object value, String key) {
		Query q = copy();
		q.hasEnd = true;
		q.endValue = Node.normalize(value);
		q.endKey = key;
		return q;
	}

	public Query startAt(String value) { return start(value, null); }

	public Query startAt(String value, String key) { return start(value, key); }

	public Query startAt(double value) { return start(value, null); }

	public Query startAt(double value, String key) { return start(value, key); }

	public Query startAt(boolean value) { return start(value, null); }

	public Query startAt(boolean value, String key) { return start(value, key); }

	public Query endAt(String value) { return end(value, null); }

	public Query endAt(String value, String key) { return end(value, key); }

	public Query endAt(double value) { return end(value, null); }

	public Query endAt(double value, String key) { return end(value, key); }

	public Query endAt(boolean value) { return end(value, null); }

	public Query endAt(boolean value, String key) { return end(value, key); }

	public Query equalTo(String value) { return start(value, null).end(value, null); }

	public Query equalTo(String value, String key) { return start(value, key).end(value, key); }

	public Query equalTo(double value) { return start(value, null).end(value, null); }

	public Query equalTo(double value, String key) { return start(value, key).end(value, key); }

	public Query equalTo(boolean value) { return start(value, null).end(value, null); }

	public Query equalTo(boolean value, String key) { return start(value, key).end(value, key); }

	private Query limit(int n, boolean last) {
		Query q = copy();
		// A limit of zero or less means no limit here; the real SDK throws for it and for a second
		// limit.
		q.limit = n;
		q.fromLast = last;
		return q;
	}

	public Query limitToFirst(int limit) { return limit(limit, false); }

	public Query limitToLast(int limit) { return limit(limit, true); }

	public DatabaseReference getRef() {
		return new DatabaseReference(db, path);
	}

	public void keepSynced(boolean keepSynced) {
		db.keepSynced(path, keepSynced);
	}

	public void addValueEventListener(ValueEventListener listener) {
		db.listen(this, listener, null, false);
	}

	public void addListenerForSingleValueEvent(ValueEventListener listener) {
		db.listen(this, listener, null, true);
	}

	public void addChildEventListener(ChildEventListener listener) {
		db.listen(this, null, listener, false);
	}

	public void removeEventListener(ValueEventListener listener) {
		db.unlisten(listener);
	}

	public void removeEventListener(ChildEventListener listener) {
		db.unlisten(listener);
	}

	/** The keys of the children of at that the query selects, in its order. */
	List<String> select(Node at) {
		List<String> keys = new ArrayList<>(at.children.keySet());
		keys.sort((a, b) -> compare(index(at, a), a, index(at, b), b));
		keys.removeIf(k -> hasStart && compare(index(at, k), k, startValue, startKey) < 0
				|| hasEnd && compare(index(at, k), k, endValue, endKey) > 0);
		if (limit > 0 && keys.size() > limit) {
			keys = fromLast ? keys.subList(keys.size() - limit, keys.size()) : keys.subList(0, limit);
		}
		return new ArrayList<>(keys);
	}

	/** What the query sees of at: all of it for a plain reference, else only the selected children. */
	Node view(Node at, List<String> keys) {
		boolean plain = orderBy == BY_PRIORITY && !hasStart && !hasEnd && limit == 0;
		return plain ? at : at.withChildren(keys);
	}

	/** The value a child is ordered by: its priority, key, value, or its child's value. */
	private Object index(Node at, String key) {
		Node child = at.child(key);
		if (orderBy == BY_KEY) return key;
		if (orderBy == BY_PRIORITY) return child.priority;
		Node n = orderBy == BY_CHILD ? child.get(childPath) : child;
		return n.value != null || n.isEmpty() ? n.value : n;
	}

	/** Orders (value, key) pairs; a bound without a key takes in every key of its value. */
	private int compare(Object a, String keyA, Object b, String keyB) {
		int c = orderBy == BY_KEY ? Node.KEY_ORDER.compare(String.valueOf(a), String.valueOf(b)) : Node.compareValues(a, b);
		return c != 0 || keyA == null || keyB == null ? c : Node.KEY_ORDER.compare(keyA, keyB);
	}
}

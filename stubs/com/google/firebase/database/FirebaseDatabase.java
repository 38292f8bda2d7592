/*
 * Stand-in for the Firebase Realtime Database (a server that cannot be had here): one JSON tree
 * kept in memory. Writes reach it at once while online; made offline, they show in this
 * client's view at once and reach the tree on goOnline, or fail on purgeOutstandingWrites.
 * Listeners are told on the main looper; transactions run on a thread of their own.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

/**
 * Every write becomes an Op that holds one change for this client's view and one for the tree;
 * while offline, local() replays the pending Ops over the tree each time it builds the view. After
 * each send and each change of connection, fire() compares every registration's query result with
 * what it last saw and posts value or child events to the main looper, which are dropped once
 * unlisten marks the registration inactive. A registration for a single read is removed after its
 * first check.
 */
public class FirebaseDatabase {

	private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
	private static FirebaseDatabase instance;

	/** An operation sent to the database: its effect on this client's view and at the database. */
	private static final class Op {
		final List<String> path;
		final UnaryOperator<Node> local, remote;
		final Consumer<DatabaseError> done;

		Op(List<String> path, UnaryOperator<Node> local, UnaryOperator<Node> remote, Consumer<DatabaseError> done) {
			this.path = path;
			this.local = local;
			this.remote = remote;
			this.done = done;
		}
	}

	private static final class Registration {
		final Query query;
		final ValueEventListener value;
		final ChildEventListener child;
		final boolean single;
		Node view;
		List<String> keys = new ArrayList<>();
		boolean active = true;

		Registration(Query query, ValueEventListener value, ChildEventListener child, boolean single) {
			this.query = query;
			this.value = value;
			this.child = child;
			this.single = single;
		}
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	private final Random random = new Random();
	private Node tree = Node.EMPTY;
	private final List<Op> pending = new ArrayList<>();
	private final List<Op> disconnectOps = new ArrayList<>();
	private final List<Registration> registrations = new ArrayList<>();
	private boolean online = true;
	private Logger.Level logLevel = Logger.Level.WARN;
	private long lastPushTime;
	private final int[] lastRandom = new int[12];

	public static synchronized FirebaseDatabase getInstance() {
		if (instance == null) instance = new FirebaseDatabase();
		return instance;
	}

	/**
	 * A fixed string, unlike Firebase, which reports the version of the SDK in use.
	 */
	public static String getSdkVersion() {
		return "1.0-in-memory";
	}

	public DatabaseReference getReference() {
		return new DatabaseReference(this, new ArrayList<>());
	}

	public DatabaseReference getReference(String path) {
		return new DatabaseReference(this, parse(path));
	}

	/** Only logged: the one tree in memory lives as long as the process either way. */
	public synchronized void setPersistenceEnabled(boolean enabled) {
		log(Logger.Level.DEBUG, "persistence " + enabled);
	}

	public synchronized void setLogLevel(Logger.Level level) {
		logLevel = level;
	}

	/** The database runs the writes registered for this client's disconnect. */
	public synchronized void goOffline() {
		if (!online) return;
		online = false;
		for (Op op : disconnectOps) tree = op.remote.apply(tree);
		log(Logger.Level.DEBUG, "offline, ran " + disconnectOps.size() + " on-disconnect writes");
		disconnectOps.clear();
		fire();
	}

	public synchronized void goOnline() {
		if (online) return;
		online = true;
		List<Op> sent = new ArrayList<>(pending);
		pending.clear();
		for (Op op : sent) tree = op.remote.apply(tree);
		log(Logger.Level.DEBUG, "online, sent " + sent.size() + " writes");
		fire();
		for (Op op : sent) op.done.accept(null);
	}

	public synchronized void purgeOutstandingWrites() {
		List<Op> purged = new ArrayList<>(pending);
		pending.clear();
		log(Logger.Level.WARN, "purged " + purged.size() + " writes");
		fire();
		for (Op op : purged) op.done.accept(new DatabaseError("The write was canceled by the user."));
	}

	static List<String> parse(String path) {
		List<String> keys = new ArrayList<>();
		for (String key : path.split("/")) if (!key.isEmpty()) keys.add(key);
		return keys;
	}

	/** This client's view: the tree with the writes not yet sent. */
	private Node local() {
		Node root = tree;
		for (Op op : pending) root = op.local.apply(root);
		return root;
	}

	private synchronized void send(Op op) {
		if (online) {
			tree = op.remote.apply(tree);
			fire();
			op.done.accept(null);
		} else {
			pending.add(op);
			fire();
		}
	}

	void write(DatabaseReference ref, UnaryOperator<Node> write, DatabaseReference.CompletionListener listener) {
		log(Logger.Level.DEBUG, "write /" + String.join("/", ref.path));
		send(new Op(ref.path, write, write, error -> main.post(() -> listener.onComplete(error, ref))));
	}

	/** Registers write for the disconnect, or with none cancels those here and below. */
	void onDisconnect(DatabaseReference ref, UnaryOperator<Node> write, DatabaseReference.CompletionListener listener) {
		send(new Op(ref.path, root -> root, root -> {
			if (write != null) disconnectOps.add(new Op(ref.path, null, write, null));
			else disconnectOps.removeIf(op -> op.path.size() >= ref.path.size() && op.path.subList(0, ref.path.size()).equals(ref.path));
			return root;
		}, error -> main.post(() -> listener.onComplete(error, ref))));
	}

	void transaction(DatabaseReference ref, Transaction.Handler handler) {
		Thread thread = new Thread(() -> {
			for (int tries = 1; ; tries++) {
				Node before;
				synchronized (this) {
					before = local().get(ref.path);
				}
				Transaction.Result result = handler.doTransaction(new MutableData(ref.getKey(), before));
				synchronized (this) {
					if (result == null || result.data == null) {
						completed(ref, handler, null, false);
					} else if (!local().get(ref.path).equals(before)) {
						if (tries < 25) continue;
						completed(ref, handler, new DatabaseError("The transaction had too many retries"), false);
					} else {
						UnaryOperator<Node> write = root -> root.set(ref.path, result.data);
						send(new Op(ref.path, write, write, error -> completed(ref, handler, error, error == null)));
					}
					return;
				}
			}
		}, "transaction");
		thread.setDaemon(true);
		thread.start();
	}

	private void completed(DatabaseReference ref, Transaction.Handler handler, DatabaseError error, boolean committed) {
		DataSnapshot snapshot = new DataSnapshot(ref.getKey(), local().get(ref.path), null);
		main.post(() -> handler.onComplete(error, committed, snapshot));
	}

	/** Only logged: every place of the one tree in memory is always in sync. */
	synchronized void keepSynced(List<String> path, boolean keep) {
		log(Logger.Level.DEBUG, "keep /" + String.join("/", path) + " synced " + keep);
	}

	synchronized void listen(Query query, ValueEventListener value, ChildEventListener child, boolean single) {
		Registration r = new Registration(query, value, child, single);
		registrations.add(r);
		update(r, local());
	}

	synchronized void unlisten(Object listener) {
		for (Registration r : new ArrayList<>(registrations)) {
			if (r.value == listener || r.child == listener) {
				r.active = false;
				registrations.remove(r);
			}
		}
	}

	private void fire() {
		Node root = local();
		for (Registration r : new ArrayList<>(registrations)) update(r, root);
	}

	/** Tells a listener what changed in its query's view since it was last told. */
	private void update(Registration r, Node root) {
		Node at = root.get(r.query.path);
		List<String> keys = r.query.select(at);
		Node view = r.query.view(at, keys);
		String key = r.query.path.isEmpty() ? null : r.query.path.get(r.query.path.size() - 1);
		if (r.value != null) {
			if (!view.equals(r.view)) {
				DataSnapshot snapshot = new DataSnapshot(key, view, keys);
				post(r, () -> r.value.onDataChange(snapshot));
			}
			if (r.single) registrations.remove(r);
		} else {
			Node old = r.view == null ? Node.EMPTY : r.view;
			List<String> stayed = new ArrayList<>(keys), stayedBefore = new ArrayList<>(r.keys);
			stayed.retainAll(r.keys);
			stayedBefore.retainAll(keys);
			for (String k : r.keys) {
				if (!keys.contains(k)) {
					DataSnapshot snapshot = new DataSnapshot(k, old.child(k), null);
					post(r, () -> r.child.onChildRemoved(snapshot));
				}
			}
			for (int i = 0; i < keys.size(); i++) {
				String k = keys.get(i), previous = i == 0 ? null : keys.get(i - 1);
				DataSnapshot snapshot = new DataSnapshot(k, view.child(k), null);
				if (!r.keys.contains(k)) {
					post(r, () -> r.child.onChildAdded(snapshot, previous));
				} else if (!view.child(k).equals(old.child(k))) {
					if (!Objects.equals(before(stayed, k), before(stayedBefore, k))) post(r, () -> r.child.onChildMoved(snapshot, previous));
					post(r, () -> r.child.onChildChanged(snapshot, previous));
				}
			}
		}
		r.view = view;
		r.keys = keys;
	}

	private static String before(List<String> keys, String key) {
		int i = keys.indexOf(key);
		return i > 0 ? keys.get(i - 1) : null;
	}

	private void post(Registration r, Runnable event) {
		main.post(() -> {
			if (r.active) event.run();
		});
	}

	/** 8 characters of the time, then 12 random ones, counted up within one millisecond. */
	synchronized String pushKey() {
		long now = System.currentTimeMillis();
		if (now == lastPushTime) {
			int i = 11;
			while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
			if (i >= 0) lastRandom[i]++;
		} else {
			lastPushTime = now;
			for (int i = 0; i < 12; i++) lastRandom[i] = random.nextInt(64);
		}
		char[] key = new char[20];
		for (int i = 7; i >= 0; i--, now /= 64) key[i] = PUSH_CHARS.charAt((int) (now % 64));
		for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
		return new String(key);
	}

	private void log(Logger.Level level, String message) {
		if (level.ordinal() >= logLevel.ordinal()) Log.println(level == Logger.Level.DEBUG ? Log.DEBUG : Log.WARN, "FirebaseDatabase", message);
	}
}

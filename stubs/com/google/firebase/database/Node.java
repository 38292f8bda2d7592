/*
 * Part of the stand-in for the Firebase Realtime Database (a server that cannot be had here):
 * one node of its in-memory JSON tree, a leaf value or a set of children, with a priority.
 * A node never changes once made; a write builds a new tree, so snapshots keep what they saw.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class Node {

	/** Keys that read as 32-bit integers come first, in numeric order; then the rest as text. */
	static final Comparator<String> KEY_ORDER = (a, b) -> {
		Integer x = asIndex(a), y = asIndex(b);
		if (x != null && y != null) return Integer.compare(x, y);
		if (x != null || y != null) return x != null ? -1 : 1;
		return a.compareTo(b);
	};

	static final Node EMPTY = new Node(null, new TreeMap<>(KEY_ORDER), null);

	final Object value;
	final TreeMap<String, Node> children;
	final Object priority;

	private Node(Object value, TreeMap<String, Node> children, Object priority) {
		this.value = value;
		this.children = children;
		this.priority = priority;
	}

	/** Builds a tree from a Java value: Map, List, String, Number, Boolean or null (nothing). */
	static Node of(Object value, long now) {
		if (value == null || value == org.json.JSONObject.NULL) return EMPTY;
		if (ServerValue.TIMESTAMP.equals(value)) return new Node(now, EMPTY.children, null);
		TreeMap<String, Node> kids = new TreeMap<>(KEY_ORDER);
		if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				Node child = of(e.getValue(), now);
				// Keys go unchecked here; the real SDK throws a DatabaseException for a key
				// holding '.', '#', '$', '/', '[' or ']'.
				if (!child.isEmpty()) kids.put(String.valueOf(e.getKey()), child);
			}
		} else if (value instanceof List) {
			List<?> list = (List<?>) value;
			for (int i = 0; i < list.size(); i++) {
				Node child = of(list.get(i), now);
				if (!child.isEmpty()) kids.put(String.valueOf(i), child);
			}
		} else if (value instanceof String || value instanceof Boolean || value instanceof Number) {
			return new Node(normalize(value), EMPTY.children, null);
		} else {
			// The real SDK turns other classes into maps through their getters and public fields
			// instead of throwing.
			throw new IllegalArgumentException("Failed to parse node with class " + value.getClass());
		}
		return kids.isEmpty() ? EMPTY : new Node(null, kids, null);
	}

	/** Whole numbers are kept as Long, others as Double. */
	static Object normalize(Object value) {
		if (!(value instanceof Number)) return value;
		double d = ((Number) value).doubleValue();
		return d == Math.rint(d) && Math.abs(d) < 9.2e18 ? (Object) ((Number) value).longValue() : (Object) d;
	}

	boolean isEmpty() {
		return value == null && children.isEmpty();
	}

	Node child(String key) {
		Node child = children.get(key);
		return child == null ? EMPTY : child;
	}

	Node get(List<String> path) {
		Node node = this;
		for (String key : path) node = node.child(key);
		return node;
	}

	/** A new tree with node at path; an empty node removes what was there, and parents left empty. */
	Node set(List<String> path, Node node) {
		return set(path, 0, node);
	}

	private Node set(List<String> path, int i, Node node) {
		if (i == path.size()) return node;
		Node child = child(path.get(i)).set(path, i + 1, node);
		TreeMap<String, Node> kids = new TreeMap<>(children);
		if (child.isEmpty()) kids.remove(path.get(i));
		else kids.put(path.get(i), child);
		return kids.isEmpty() ? EMPTY : new Node(null, kids, priority);
	}

	/** Nothing holds no priority. */
	Node withPriority(Object priority) {
		return isEmpty() ? EMPTY : new Node(value, children, normalize(priority));
	}

	/** This node with only the given children. */
	Node withChildren(List<String> keys) {
		TreeMap<String, Node> kids = new TreeMap<>(KEY_ORDER);
		for (String key : keys) kids.put(key, children.get(key));
		return kids.isEmpty() ? EMPTY : new Node(null, kids, priority);
	}

	/**
	 * The Java value: a leaf's value, a List when the keys are the indexes of an array at least
	 * half filled, else a Map in the given key order (key order when none is given).
	 */
	Object toJava(List<String> order) {
		if (value != null || children.isEmpty()) return value;
		int max = -1;
		for (String key : children.keySet()) {
			Integer index = asIndex(key);
			if (index == null || index < 0) {
				max = Integer.MAX_VALUE;
				break;
			}
			max = Math.max(max, index);
		}
		if (max < 2 * children.size()) {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i <= max; i++) list.add(child(String.valueOf(i)).toJava(null));
			return list;
		}
		Map<String, Object> map = new LinkedHashMap<>();
		for (String key : order != null ? order : children.keySet()) map.put(key, child(key).toJava(null));
		return map;
	}

	/** The key as an int when it is written as one, else null. */
	static Integer asIndex(String key) {
		if (!key.matches("-?[1-9][0-9]{0,9}|0")) return null;
		long n = Long.parseLong(key);
		return n == (int) n ? (Integer) (int) n : null;
	}

	/** Orders values of mixed types: nothing, false, true, numbers, strings, then objects. */
	static int compareValues(Object a, Object b) {
		int ra = rank(a), rb = rank(b);
		if (ra != rb) return Integer.compare(ra, rb);
		if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
		if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		if (a instanceof String) return ((String) a).compareTo((String) b);
		return 0;
	}

	private static int rank(Object v) {
		if (v == null) return 0;
		if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
		if (v instanceof Number) return 3;
		return v instanceof String ? 4 : 5;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Node)) return false;
		Node n = (Node) o;
		return Objects.equals(value, n.value) && Objects.equals(priority, n.priority) && children.equals(n.children);
	}

	@Override
	public int hashCode() {
		return Objects.hash(value, priority, children);
	}
}

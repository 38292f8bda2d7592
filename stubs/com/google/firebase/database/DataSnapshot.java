/*
 * Part of the stand-in for the Firebase Realtime Database (a server that cannot be had here):
 * the data at a place as it was when read.
 */
package com.google.firebase.database;

import java.util.List;

public class DataSnapshot {

	private final String key;
	private final Node node;
	private final List<String> order;

	DataSnapshot(String key, Node node, List<String> order) {
		this.key = key;
		this.node = node;
		this.order = order;
	}

	public boolean exists() {
		return !node.isEmpty();
	}

	public String getKey() {
		return key;
	}

	public Object getPriority() {
		return node.priority;
	}

	/** A Map (in the query's order), List, String, Long, Double, Boolean, or null. */
	public Object getValue() {
		return node.toJava(order);
	}
}

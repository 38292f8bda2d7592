/*
 * Part of the stand-in for the Firebase Realtime Database (a server that cannot be had here):
 * the data a transaction handler reads and changes before it is written.
 */
package com.google.firebase.database;

public class MutableData {

	private final String key;
	Node node;

	MutableData(String key, Node node) {
		this.key = key;
		this.node = node;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return node.toJava(null);
	}

	/** Replaces the data, its priority included. */
	public void setValue(Object value) {
		node = Node.of(value, System.currentTimeMillis());
	}

	public Object getPriority() {
		return node.priority;
	}

	public void setPriority(Object priority) {
		node = node.withPriority(priority);
	}
}

/*
 * Part of the stand-in for the Firebase Realtime Database (a server that cannot be had here):
 * the log levels of the database's own log.
 */
package com.google.firebase.database;

public interface Logger {

	/**
	 * The real enum also has INFO and ERROR.
	 */
	enum Level { DEBUG, WARN, NONE }
}

/*
 * Part of the stand-in for the Firebase Realtime Database (a server that cannot be had here):
 * why an operation failed.
 */
package com.google.firebase.database;

/**
 * Has no getCode() as the real class does.
 */
public class DatabaseError {

	private final String message;

	DatabaseError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}

/*
 * Part of the stand-in for the Firebase Realtime Database (a server that cannot be had here):
 * a read-modify-write of one place. The handler runs on a background thread; its result is
 * written only if the data did not change meanwhile, else it runs again on the new data.
 */
package com.google.firebase.database;

public class Transaction {

	public static class Result {
		final Node data;

		private Result(Node data) {
			this.data = data;
		}
	}

	public interface Handler {
		Result doTransaction(MutableData currentData);

		void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
	}

	public static Result success(MutableData data) {
		return new Result(data.node);
	}

	/** Writes nothing. */
	public static Result abort() {
		return new Result(null);
	}
}

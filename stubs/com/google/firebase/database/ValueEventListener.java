/*
 * Part of the stand-in for the Firebase Realtime Database (a server that cannot be had here):
 * told the data at a place, when it is added and each time the data changes.
 */
package com.google.firebase.database;

public interface ValueEventListener {

	void onDataChange(DataSnapshot snapshot);

	void onCancelled(DatabaseError error);
}

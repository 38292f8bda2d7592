/*
 * Part of the stand-in for the Firebase Realtime Database (a server that cannot be had here):
 * told of each child that is added, changed, removed or moved in a query's order; the name
 * passed is the child before it in that order, null for the first.
 */
package com.google.firebase.database;

public interface ChildEventListener {

	void onChildAdded(DataSnapshot snapshot, String previousChildName);

	void onChildChanged(DataSnapshot snapshot, String previousChildName);

	void onChildRemoved(DataSnapshot snapshot);

	void onChildMoved(DataSnapshot snapshot, String previousChildName);

	void onCancelled(DatabaseError error);
}

/*
 * Part of the stand-in for the Firebase Realtime Database (a server that cannot be had here):
 * the placeholder that the database replaces by its own time, in milliseconds, when it stores it.
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

	public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}

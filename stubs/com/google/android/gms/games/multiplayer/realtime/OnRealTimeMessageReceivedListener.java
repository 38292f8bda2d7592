/*
 * Stand-in for Play Games' OnRealTimeMessageReceivedListener: told on the main looper of each
 * message another participant of the room sent to the player.
 */
package com.google.android.gms.games.multiplayer.realtime;

public interface OnRealTimeMessageReceivedListener {

    void onRealTimeMessageReceived(RealTimeMessage message);
}

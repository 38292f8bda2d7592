/*
 * Stand-in for Play Games' RoomUpdateCallback: told on the main looper how the player's own
 * create, join and leave ended (status code 0 when they went well) and when every participant
 * of the room is connected.
 */
package com.google.android.gms.games.multiplayer.realtime;

public abstract class RoomUpdateCallback {

    public abstract void onRoomCreated(int statusCode, Room room);

    public abstract void onJoinedRoom(int statusCode, Room room);

    public abstract void onLeftRoom(int statusCode, String roomId);

    public abstract void onRoomConnected(int statusCode, Room room);
}

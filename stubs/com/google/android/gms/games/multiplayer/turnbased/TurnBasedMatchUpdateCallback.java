/*
 * Stand-in for Play Games' TurnBasedMatchUpdateCallback: told on the main looper when another
 * participant changed one of the player's matches, and when a match goes away for the player.
 */
package com.google.android.gms.games.multiplayer.turnbased;

public abstract class TurnBasedMatchUpdateCallback {

    public abstract void onTurnBasedMatchReceived(TurnBasedMatch match);

    public abstract void onTurnBasedMatchRemoved(String matchId);
}

/*
 * Stand-in for Play Games' LoadMatchesResponse: the player's matches of one load, by the
 * player's turn status (completed, the player's turn, another's turn).
 */
package com.google.android.gms.games.multiplayer.turnbased;

public class LoadMatchesResponse {

    private final TurnBasedMatchBuffer completedMatches;
    private final TurnBasedMatchBuffer myTurnMatches;
    private final TurnBasedMatchBuffer theirTurnMatches;

    public LoadMatchesResponse(TurnBasedMatchBuffer completedMatches, TurnBasedMatchBuffer myTurnMatches,
            TurnBasedMatchBuffer theirTurnMatches) {
        this.completedMatches = completedMatches;
        this.myTurnMatches = myTurnMatches;
        this.theirTurnMatches = theirTurnMatches;
    }

    public TurnBasedMatchBuffer getCompletedMatches() {
        return completedMatches;
    }

    public TurnBasedMatchBuffer getMyTurnMatches() {
        return myTurnMatches;
    }

    public TurnBasedMatchBuffer getTheirTurnMatches() {
        return theirTurnMatches;
    }
}

/*
 * Stand-in for Play Games' InvitationCallback: told on the main looper when an invitation to the
 * player arrives and when one goes away (accepted, declined, dismissed or withdrawn).
 */
package com.google.android.gms.games.multiplayer;

public abstract class InvitationCallback {

    public abstract void onInvitationReceived(Invitation invitation);

    public abstract void onInvitationRemoved(String invitationId);
}

/*
 * Stand-in for Play Games' InvitationBuffer: the invitations of one load.
 */
package com.google.android.gms.games.multiplayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Unlike the Play Games buffer, this stub has no get(int) or getCount() and offers only iteration.
 */
public class InvitationBuffer implements Iterable<Invitation> {

    private final List<Invitation> invitations;

    public InvitationBuffer(List<Invitation> invitations) {
        this.invitations = new ArrayList<>(invitations);
    }

    @Override
    public Iterator<Invitation> iterator() {
        return invitations.iterator();
    }

    public void release() {
        invitations.clear();
    }
}

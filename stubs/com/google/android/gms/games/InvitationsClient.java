/*
 * Stand-in for Play Games' InvitationsClient: the invitations other players sent the signed-in
 * player, to rooms and to matches, kept by the server (GamesServer), and the callback told of
 * them. The invitation window is an Intent; it holds each invitation under its id, as the pick to
 * hand back.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.InvitationCallback;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class InvitationsClient {

    private final GoogleSignInAccount account;

    InvitationsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Void> registerInvitationCallback(InvitationCallback callback) {
        return GamesServer.call(account, p -> {
            List<InvitationCallback> list = GamesServer.callbacks(GamesServer.invitationCallbacks, p);
            if (!list.contains(callback)) {
                list.add(callback);
            }
            return null;
        });
    }

    public Task<Boolean> unregisterInvitationCallback(InvitationCallback callback) {
        return GamesServer.call(account, p -> GamesServer.callbacks(GamesServer.invitationCallbacks, p).remove(callback));
    }

    /** The player's invitations, the most recent first (the sort order is not told apart). */
    public Task<AnnotatedData<InvitationBuffer>> loadInvitations(int invitationSortOrder) {
        return GamesServer.call(account, p -> new AnnotatedData<>(new InvitationBuffer(invitationsOf(p))));
    }

    public Task<Intent> getInvitationInboxIntent() {
        // Play Games' inbox hands back only the invitation picked; this Intent carries every
        // invitation, one extra each.
        return GamesServer.call(account, p -> {
            Intent intent = new Intent("com.google.android.gms.games.SHOW_INVITATIONS");
            for (Invitation invitation : invitationsOf(p)) {
                intent.putExtra(invitation.getInvitationId(), invitation);
            }
            return intent;
        });
    }

    private static List<Invitation> invitationsOf(GamesServer.PlayerData p) {
        List<Invitation> list = new ArrayList<>();
        for (GamesServer.InvitationData data : GamesServer.invitations.values()) {
            if (data.invitee == p) {
                list.add(0, data.invitation);
            }
        }
        return list;
    }
}

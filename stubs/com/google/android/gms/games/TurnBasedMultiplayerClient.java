/*
 * Stand-in for Play Games' TurnBasedMultiplayerClient: turn-based matches kept by the server
 * (GamesServer) between players. The creator (p_1) plays first; invited players get an
 * invitation to accept, decline or dismiss. Each turn stores the match data (the earlier data
 * kept as previous), passes the turn, raises the version and tells the other participants.
 * A player leaves outside the turn with leaveMatch and during it with leaveMatchDuringTurn;
 * finishing completes the match, which can then be rematched once; cancel ends it for everyone.
 * Windows (select opponents, inbox) are Intents; the inbox holds each match and turn-based
 * invitation of the player under its id, as the pick to hand back.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.GamesServer.MatchData;
import com.google.android.gms.games.GamesServer.ParticipantData;
import com.google.android.gms.games.GamesServer.PlayerData;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchUpdateCallback;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each call runs on the signed-in player's server data through GamesServer.call. Calls that act on
 * a match first check membership with mine and, where needed, the turn with myTurn, then write
 * data and results through store. Most state changes end in changed, which raises the version and
 * hands each other joined or finished participant its own view of the match. Those views go to
 * registered callbacks, or to a queued notification when none is registered and the turn is
 * theirs.
 */
public class TurnBasedMultiplayerClient {

    private static final int MAX_MATCH_DATA_SIZE = 128 * 1024;

    private final Activity activity;
    private final GoogleSignInAccount account;

    TurnBasedMultiplayerClient(Activity activity, GoogleSignInAccount account) {
        this.activity = activity;
        this.account = account;
    }

    public Task<Void> registerTurnBasedMatchUpdateCallback(TurnBasedMatchUpdateCallback callback) {
        return GamesServer.call(account, p -> {
            List<TurnBasedMatchUpdateCallback> list = GamesServer.callbacks(GamesServer.matchCallbacks, p);
            if (!list.contains(callback)) {
                list.add(callback);
            }
            return null;
        });
    }

    public Task<Boolean> unregisterTurnBasedMatchUpdateCallback(TurnBasedMatchUpdateCallback callback) {
        return GamesServer.call(account, p -> GamesServer.callbacks(GamesServer.matchCallbacks, p).remove(callback));
    }

    public Task<Integer> getMaxMatchDataSize() {
        // Always 128 KB here; Play Games guarantees at least 128 KB and may report more.
        return GamesServer.call(account, p -> MAX_MATCH_DATA_SIZE);
    }

    public Task<Intent> getSelectOpponentsIntent(int minPlayers, int maxPlayers, boolean allowAutomatch) {
        return GamesServer.call(account, p -> GamesServer.selectOpponentsIntent(minPlayers, maxPlayers, allowAutomatch));
    }

    public Task<Intent> getInboxIntent() {
        return GamesServer.call(account, p -> {
            Intent intent = new Intent("com.google.android.gms.games.SHOW_MULTIPLAYER_INBOX");
            for (MatchData match : visible(p)) {
                intent.putExtra(match.id, match.toMatch(p));
            }
            for (GamesServer.InvitationData data : GamesServer.invitations.values()) {
                if (data.invitee == p && data.target instanceof MatchData) {
                    intent.putExtra(data.invitation.getInvitationId(), data.invitation);
                }
            }
            return intent;
        });
    }

    public Task<TurnBasedMatch> createMatch(TurnBasedMatchConfig config) {
        return GamesServer.call(account, p -> {
            List<PlayerData> invitees = GamesServer.invitees(p, config.getInvitedPlayerIds());
            MatchData match = new MatchData("match_" + (++GamesServer.matchCount), config.getVariant(), config.getAutoMatchCriteria(), 1);
            if (invitees.isEmpty() && match.autoMatchSlots() == 0) {
                throw new IllegalArgumentException("A match needs invited players or auto-match criteria");
            }
            match.pendingId = match.add(p, GamesServer.STATUS_JOINED).participantId;
            match.status = match.autoMatchSlots() > 0 ? GamesServer.MATCH_AUTO_MATCHING : GamesServer.MATCH_ACTIVE;
            GamesServer.matches.put(match.id, match);
            for (PlayerData invitee : invitees) {
                GamesServer.invite(activity, match, Invitation.INVITATION_TYPE_TURN_BASED, match.add(invitee, GamesServer.STATUS_INVITED));
            }
            return match.toMatch(p);
        });
    }

    public Task<TurnBasedMatch> acceptInvitation(String invitationId) {
        return GamesServer.call(account, p -> {
            MatchData match = (MatchData) GamesServer.answer(p, invitationId, Invitation.INVITATION_TYPE_TURN_BASED).target;
            ParticipantData me = match.of(p);
            me.status = GamesServer.STATUS_JOINED;
            for (ParticipantData other : match.participants) {
                if (other != me && other.status == GamesServer.STATUS_JOINED) {
                    GamesServer.met(p, other.player);
                }
            }
            changed(match, me);
            return match.toMatch(p);
        });
    }

    public Task<Void> declineInvitation(String invitationId) {
        return GamesServer.call(account, p -> {
            MatchData match = (MatchData) GamesServer.answer(p, invitationId, Invitation.INVITATION_TYPE_TURN_BASED).target;
            match.of(p).status = GamesServer.STATUS_DECLINED;
            changed(match, match.of(p));
            return null;
        });
    }

    /** Takes the invitation off the player's list; the match still counts the player as invited. */
    public Task<Void> dismissInvitation(String invitationId) {
        return GamesServer.call(account, p -> {
            GamesServer.answer(p, invitationId, Invitation.INVITATION_TYPE_TURN_BASED);
            return null;
        });
    }

    public Task<TurnBasedMatch> takeTurn(String matchId, byte[] matchData, String pendingParticipantId) {
        return takeTurn(matchId, matchData, pendingParticipantId, Collections.<ParticipantResult>emptyList());
    }

    public Task<TurnBasedMatch> takeTurn(String matchId, byte[] matchData, String pendingParticipantId, List<ParticipantResult> results) {
        return GamesServer.call(account, p -> {
            MatchData match = mine(p, matchId);
            ParticipantData me = myTurn(match, p);
            String next = next(match, pendingParticipantId);
            store(match, matchData, results);
            match.pendingId = next;
            changed(match, me);
            return match.toMatch(p);
        });
    }

    /** Finishes the match on the player's turn; once it is complete, the others finish it too. */
    public Task<TurnBasedMatch> finishMatch(String matchId) {
        return finishMatch(matchId, null, Collections.<ParticipantResult>emptyList());
    }

    public Task<TurnBasedMatch> finishMatch(String matchId, byte[] matchData, List<ParticipantResult> results) {
        return GamesServer.call(account, p -> {
            MatchData match = mine(p, matchId);
            ParticipantData me = match.of(p);
            if (match.status != GamesServer.MATCH_COMPLETE || me.status == GamesServer.STATUS_FINISHED) {
                myTurn(match, p);
            }
            store(match, matchData, results);
            match.status = GamesServer.MATCH_COMPLETE;
            match.pendingId = null;
            me.status = GamesServer.STATUS_FINISHED;
            GamesServer.withdrawAll(match);
            changed(match, me);
            return match.toMatch(p);
        });
    }

    /** Leaves while another participant has the turn. */
    public Task<Void> leaveMatch(String matchId) {
        return GamesServer.call(account, p -> {
            MatchData match = mine(p, matchId);
            ParticipantData me = match.of(p);
            if (match.over() || me.participantId.equals(match.pendingId)) {
                throw new IllegalStateException("Match " + matchId + " is over or it is the player's turn");
            }
            me.status = GamesServer.STATUS_LEFT;
            changed(match, me);
            return null;
        });
    }

    /** Leaves on the player's turn, passing it on (null: to the next auto-matched player). */
    public Task<Void> leaveMatchDuringTurn(String matchId, String pendingParticipantId) {
        return GamesServer.call(account, p -> {
            MatchData match = mine(p, matchId);
            ParticipantData me = myTurn(match, p);
            String next = next(match, pendingParticipantId);
            if (me.participantId.equals(next)) {
                throw new IllegalArgumentException("A player who leaves cannot keep the turn");
            }
            me.status = GamesServer.STATUS_LEFT;
            match.pendingId = next;
            changed(match, me);
            return null;
        });
    }

    /** Ends the match for every participant; it goes from the others' lists. */
    public Task<String> cancelMatch(String matchId) {
        return GamesServer.call(account, p -> {
            MatchData match = mine(p, matchId);
            if (match.over()) {
                throw new IllegalStateException("Match " + matchId + " is over");
            }
            match.status = GamesServer.MATCH_CANCELED;
            match.pendingId = null;
            match.version++;
            GamesServer.withdrawAll(match);
            for (ParticipantData other : match.participants) {
                if (other.player != p) {
                    for (TurnBasedMatchUpdateCallback callback : new ArrayList<>(GamesServer.callbacks(GamesServer.matchCallbacks, other.player))) {
                        GamesServer.tell(() -> callback.onTurnBasedMatchRemoved(matchId));
                    }
                }
            }
            return matchId;
        });
    }

    /** Takes the match off the player's lists; it can still be loaded by its id. */
    public Task<Void> dismissMatch(String matchId) {
        return GamesServer.call(account, p -> {
            mine(p, matchId).dismissedBy.add(p);
            return null;
        });
    }

    /** A new match of the same players (number + 1), created by the player; the others are invited. */
    public Task<TurnBasedMatch> rematch(String matchId) {
        return GamesServer.call(account, p -> {
            MatchData old = mine(p, matchId);
            if (old.status != GamesServer.MATCH_COMPLETE || old.rematchId != null) {
                throw new IllegalStateException("Match " + matchId + " cannot be rematched");
            }
            MatchData match = new MatchData("match_" + (++GamesServer.matchCount), old.variant, old.criteria, old.matchNumber + 1);
            match.pendingId = match.add(p, GamesServer.STATUS_JOINED).participantId;
            match.status = match.autoMatchSlots() > 0 ? GamesServer.MATCH_AUTO_MATCHING : GamesServer.MATCH_ACTIVE;
            GamesServer.matches.put(match.id, match);
            old.rematchId = match.id;
            for (ParticipantData other : old.participants) {
                if (other.player != p && (other.status == GamesServer.STATUS_JOINED || other.status == GamesServer.STATUS_FINISHED)) {
                    GamesServer.invite(activity, match, Invitation.INVITATION_TYPE_TURN_BASED, match.add(other.player, GamesServer.STATUS_INVITED));
                }
            }
            return match.toMatch(p);
        });
    }

    public Task<AnnotatedData<TurnBasedMatch>> loadMatch(String matchId) {
        return GamesServer.call(account, p -> {
            MatchData match = GamesServer.matches.get(matchId);
            if (match == null || match.of(p) == null) {
                throw new IllegalArgumentException("No such match: " + matchId);
            }
            return new AnnotatedData<>(match.toMatch(p));
        });
    }

    /** The player's matches of the asked turn statuses; the sort order is of invitations, which this does not load. */
    public Task<AnnotatedData<LoadMatchesResponse>> loadMatchesByStatus(int invitationSortOrder, int[] matchTurnStatuses) {
        return GamesServer.call(account, p -> {
            List<TurnBasedMatch> completed = new ArrayList<>(), mine = new ArrayList<>(), theirs = new ArrayList<>();
            for (MatchData data : visible(p)) {
                TurnBasedMatch match = data.toMatch(p);
                for (int status : matchTurnStatuses) {
                    if (status == match.getTurnStatus()) {
                        (status == GamesServer.TURN_COMPLETE ? completed : status == GamesServer.TURN_MINE ? mine : theirs).add(match);
                    }
                }
            }
            return new AnnotatedData<>(new LoadMatchesResponse(new TurnBasedMatchBuffer(completed), new TurnBasedMatchBuffer(mine),
                    new TurnBasedMatchBuffer(theirs)));
        });
    }

    /** The matches the player plays or played in and has not dismissed. */
    private static List<MatchData> visible(PlayerData p) {
        List<MatchData> list = new ArrayList<>();
        for (MatchData match : GamesServer.matches.values()) {
            ParticipantData me = match.of(p);
            if (me != null && (me.status == GamesServer.STATUS_JOINED || me.status == GamesServer.STATUS_FINISHED) && !match.dismissedBy.contains(p)) {
                list.add(match);
            }
        }
        return list;
    }

    /** A match the player has joined. */
    private static MatchData mine(PlayerData p, String matchId) {
        MatchData match = GamesServer.matches.get(matchId);
        ParticipantData me = match == null ? null : match.of(p);
        if (me == null || (me.status != GamesServer.STATUS_JOINED && me.status != GamesServer.STATUS_FINISHED)) {
            throw new IllegalArgumentException("Not a match of the player: " + matchId);
        }
        return match;
    }

    private static ParticipantData myTurn(MatchData match, PlayerData p) {
        ParticipantData me = match.of(p);
        if (match.over() || !me.participantId.equals(match.pendingId)) {
            throw new IllegalStateException("It is not the player's turn in match " + match.id);
        }
        return me;
    }

    /** Who plays next: a participant still in the match, or null for an open auto-match slot. */
    private static String next(MatchData match, String participantId) {
        ParticipantData next = participantId == null ? null : match.byId(participantId);
        if (participantId == null ? match.autoMatchSlots() == 0
                : next == null || (next.status != GamesServer.STATUS_JOINED && next.status != GamesServer.STATUS_INVITED)) {
            throw new IllegalArgumentException("Cannot pass the turn to " + participantId);
        }
        return participantId;
    }

    private static void store(MatchData match, byte[] matchData, List<ParticipantResult> results) {
        if (matchData != null && matchData.length > MAX_MATCH_DATA_SIZE) {
            throw new IllegalArgumentException("Match data is larger than " + MAX_MATCH_DATA_SIZE + " bytes");
        }
        for (ParticipantResult result : results) {
            if (match.byId(result.getParticipantId()) == null) {
                throw new IllegalArgumentException("No participant " + result.getParticipantId());
            }
        }
        for (ParticipantResult result : results) {
            match.byId(result.getParticipantId()).result = result;
        }
        if (matchData != null) {
            match.previousData = match.data;
            match.data = matchData;
        }
    }

    /** A participant changed the match: a new version, and every other participant in it is told. */
    private static void changed(MatchData match, ParticipantData by) {
        match.version++;
        match.lastUpdaterId = by.participantId;
        match.lastUpdated = System.currentTimeMillis();
        for (ParticipantData other : match.participants) {
            if (other == by || (other.status != GamesServer.STATUS_JOINED && other.status != GamesServer.STATUS_FINISHED)) {
                continue;
            }
            TurnBasedMatch seen = match.toMatch(other.player);
            List<TurnBasedMatchUpdateCallback> told = new ArrayList<>(GamesServer.callbacks(GamesServer.matchCallbacks, other.player));
            if (told.isEmpty() && seen.getTurnStatus() == GamesServer.TURN_MINE) {
                other.player.notifications.add(GamesServer.NOTIFICATION_MATCH_UPDATE);
                other.player.activationHint = new Bundle();
                other.player.activationHint.putParcelable("turn_based_match", seen);
            }
            for (TurnBasedMatchUpdateCallback callback : told) {
                GamesServer.tell(() -> callback.onTurnBasedMatchReceived(seen));
            }
        }
    }
}

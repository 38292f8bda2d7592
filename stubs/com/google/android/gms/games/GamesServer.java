/*
 * Stand-in for the Google Play Games server: all it keeps, in memory. Per signed-in account the
 * player and what the player's game stored (achievements, events, saved games, notifications,
 * session starts); for the game as a whole its leaderboards and their scores. The clients answer
 * from here, each call on a Task that is already complete. State shared between players belongs
 * here too: real-time rooms, turn-based matches and the invitations to them, and the callbacks
 * each player registered to be told of them (on the main looper). A player without callbacks
 * gets a notification instead, and the invitation or match is what the game is next started
 * for (the activation hint). It lives as long as the class, across sign-ins.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationCallback;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchUpdateCallback;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class GamesServer {

    /** XP that an unlocked achievement adds to the player's level, and the XP of each level. */
    static final int ACHIEVEMENT_XP = 100;
    static final int LEVEL_XP = 1000;
    /** Steps of an achievement first met through increment or setSteps (an incremental one). */
    static final int INCREMENTAL_STEPS = 100;

    /** What the server keeps for one account. */
    static final class PlayerData {
        final String accountName;
        final String playerId;
        final List<Long> sessionStarts = new ArrayList<>();
        long xp;
        long lastLevelUp;
        final Map<String, AchievementData> achievements = new LinkedHashMap<>();
        final Map<String, Long> events = new LinkedHashMap<>();
        final Map<String, SnapshotData> snapshots = new LinkedHashMap<>();
        final Map<String, String> conflicts = new HashMap<>();   // conflict id -> snapshot name
        int conflictCount;
        final Set<Integer> notifications = new HashSet<>();      // NotificationsClient types
        /** Players met in multiplayer games, most recent first, and how many were handed out. */
        final List<Player> playedWith = new ArrayList<>();
        int playedWithLoaded;
        /** What the game was started for (an invitation, a match, a saved game), read once. */
        Bundle activationHint;
        int popupGravity;

        PlayerData(String accountName) {
            this.accountName = accountName;
            this.playerId = "player_" + UUID.nameUUIDFromBytes(accountName.getBytes()).toString().substring(0, 8);
        }

        Player toPlayer() {
            int at = accountName.indexOf('@');
            return new Player(playerId, at > 0 ? accountName.substring(0, at) : accountName, System.currentTimeMillis(), -1,
                    new PlayerLevelInfo(xp, lastLevelUp));
        }
    }

    static final class AchievementData {
        final String id;
        final int type;
        int state;
        int currentSteps;
        long lastUpdated = System.currentTimeMillis();

        AchievementData(String id, int type, int state) {
            this.id = id;
            this.type = type;
            this.state = state;
        }
    }

    static final class SnapshotData {
        final String snapshotId = UUID.randomUUID().toString();
        final String uniqueName;
        byte[] data = new byte[0];
        String description = "";
        String deviceName;
        float coverImageAspectRatio;
        long playedTime = -1;
        long progressValue = -1;
        long lastModified = System.currentTimeMillis();
        /** Snapshots opened and not yet committed; a second open while one is here conflicts. */
        final List<Snapshot> open = new ArrayList<>();

        SnapshotData(String uniqueName) {
            this.uniqueName = uniqueName;
        }
    }

    static final class ScoreEntry {
        final String playerId;
        final String displayName;
        final long rawScore;
        final String scoreTag;
        final long timestamp = System.currentTimeMillis();

        ScoreEntry(String playerId, String displayName, long rawScore, String scoreTag) {
            this.playerId = playerId;
            this.displayName = displayName;
            this.rawScore = rawScore;
            this.scoreTag = scoreTag;
        }
    }

    /** Participant, room and match statuses, and the notification types, as the server numbers them. */
    static final int STATUS_INVITED = 1, STATUS_JOINED = 2, STATUS_DECLINED = 3, STATUS_LEFT = 4, STATUS_FINISHED = 5;
    static final int ROOM_INVITING = 0, ROOM_AUTO_MATCHING = 1, ROOM_ACTIVE = 3;
    static final int MATCH_AUTO_MATCHING = 0, MATCH_ACTIVE = 1, MATCH_COMPLETE = 2, MATCH_CANCELED = 4;
    static final int TURN_INVITED = 0, TURN_MINE = 1, TURN_THEIRS = 2, TURN_COMPLETE = 3;
    static final int NOTIFICATION_INVITATION = 1, NOTIFICATION_MATCH_UPDATE = 2;

    /** A player's place in a room or a match, under the id it has there (p_1 is the creator). */
    static final class ParticipantData {
        final String participantId;
        final PlayerData player;
        int status;
        boolean connected;
        ParticipantResult result;
        /** Real-time: what the participant created or joined the room with, its callbacks. */
        RoomConfig config;

        ParticipantData(String participantId, PlayerData player, int status) {
            this.participantId = participantId;
            this.player = player;
            this.status = status;
        }

        /** A participant without a result holds one that is not set yet (-1, -1). */
        Participant toParticipant() {
            return new Participant(participantId, player.toPlayer(), status, connected,
                    result != null ? result : new ParticipantResult(participantId, -1, -1));
        }
    }

    /** What a room and a match share: participants, variant, auto-match criteria. */
    static class MultiplayerData {
        final String id;
        final int variant;
        final Bundle criteria;
        final long created = System.currentTimeMillis();
        final List<ParticipantData> participants = new ArrayList<>();

        MultiplayerData(String id, int variant, Bundle criteria) {
            this.id = id;
            this.variant = variant;
            this.criteria = criteria;
        }

        ParticipantData add(PlayerData player, int status) {
            ParticipantData participant = new ParticipantData("p_" + (participants.size() + 1), player, status);
            participants.add(participant);
            return participant;
        }

        ParticipantData of(PlayerData player) {
            for (ParticipantData participant : participants) {
                if (participant.player == player) {
                    return participant;
                }
            }
            return null;
        }

        ParticipantData byId(String participantId) {
            for (ParticipantData participant : participants) {
                if (participant.participantId.equals(participantId)) {
                    return participant;
                }
            }
            return null;
        }

        /** The server does no auto-matching: slots asked for stay open. */
        int autoMatchSlots() {
            return criteria == null ? 0 : criteria.getInt("max_automatch_players");
        }

        List<Participant> toParticipants() {
            List<Participant> list = new ArrayList<>();
            for (ParticipantData participant : participants) {
                list.add(participant.toParticipant());
            }
            return list;
        }

        String describe(PlayerData viewer) {
            StringBuilder names = new StringBuilder();
            for (ParticipantData participant : participants) {
                if (participant.player != viewer) {
                    names.append(names.length() > 0 ? ", " : "").append(participant.player.toPlayer().getDisplayName());
                }
            }
            return names.toString();
        }
    }

    static final class RoomData extends MultiplayerData {
        int status;

        RoomData(String id, int variant, Bundle criteria) {
            super(id, variant, criteria);
        }

        Room toRoom() {
            return new Room(id, participants.get(0).participantId, created, "Room of " + participants.get(0).player.toPlayer().getDisplayName(),
                    variant, status, criteria, -1, toParticipants());
        }
    }

    static final class MatchData extends MultiplayerData {
        final int matchNumber;
        int status;
        int version = 1;
        byte[] data;
        byte[] previousData;
        String pendingId;
        String lastUpdaterId;
        long lastUpdated = created;
        String rematchId;
        final Set<PlayerData> dismissedBy = new HashSet<>();

        MatchData(String id, int variant, Bundle criteria, int matchNumber) {
            super(id, variant, criteria);
            this.matchNumber = matchNumber;
        }

        boolean over() {
            return status == MATCH_COMPLETE || status == MATCH_CANCELED;
        }

        /** The match as one player sees it: the turn status and the rematch chance are that player's. */
        TurnBasedMatch toMatch(PlayerData viewer) {
            ParticipantData me = of(viewer);
            int turnStatus = over() ? TURN_COMPLETE : me != null && me.status == STATUS_INVITED ? TURN_INVITED
                    : me != null && me.participantId.equals(pendingId) ? TURN_MINE : TURN_THEIRS;
            String describedId = me != null ? me.participantId : participants.get(0).participantId;
            for (ParticipantData participant : participants) {
                if (participant != me) {
                    describedId = participant.participantId;
                    break;
                }
            }
            return new TurnBasedMatch(id, matchNumber, variant, participants.get(0).participantId, created, status, turnStatus, version, data,
                    previousData, lastUpdaterId, lastUpdated, pendingId, rematchId, status == MATCH_COMPLETE && rematchId == null && me != null,
                    "Match with " + describe(viewer), describedId, autoMatchSlots(), toParticipants());
        }
    }

    /** An invitation out to one player, to a room or a match. */
    static final class InvitationData {
        final Invitation invitation;
        final PlayerData invitee;
        final MultiplayerData target;

        InvitationData(Invitation invitation, PlayerData invitee, MultiplayerData target) {
            this.invitation = invitation;
            this.invitee = invitee;
            this.target = target;
        }
    }

    private static final Map<String, PlayerData> players = new HashMap<>();
    /** Leaderboard id -> every score submitted to it, by any player. */
    static final Map<String, List<ScoreEntry>> leaderboards = new LinkedHashMap<>();
    static final Map<String, RoomData> rooms = new LinkedHashMap<>();
    static final Map<String, MatchData> matches = new LinkedHashMap<>();
    static final Map<String, InvitationData> invitations = new LinkedHashMap<>();
    /** Player id -> the callbacks that player registered. */
    static final Map<String, List<InvitationCallback>> invitationCallbacks = new HashMap<>();
    static final Map<String, List<TurnBasedMatchUpdateCallback>> matchCallbacks = new HashMap<>();
    static int roomCount, matchCount, invitationCount, messageCount;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    interface Call<T> {
        T run(PlayerData player) throws Exception;
    }

    /** Runs one request of the signed-in account against the server; a failure fails the Task. */
    static synchronized <T> Task<T> call(GoogleSignInAccount account, Call<T> call) {
        if (account == null) {
            return Task.forException(new IllegalStateException("SIGN_IN_REQUIRED: no signed-in account"));
        }
        PlayerData player = players.get(account.getEmail());
        if (player == null) {
            player = new PlayerData(account.getEmail());
            players.put(account.getEmail(), player);
        }
        try {
            return Task.forResult(call.run(player));
        } catch (Exception e) {
            return Task.forException(e);
        }
    }

    /** The game the activity belongs to, as its server knows it. */
    static Game game(Activity activity, PlayerData player) {
        return new Game(activity.getPackageName(), String.valueOf(activity.getApplicationInfo().loadLabel(activity.getPackageManager())),
                player.achievements.size(), leaderboards.size());
    }

    /** Tells a callback later, on the main looper, as the server's messages arrive. */
    static void tell(Runnable message) {
        mainHandler.post(message);
    }

    static PlayerData playerById(String playerId) {
        for (PlayerData player : players.values()) {
            if (player.playerId.equals(playerId)) {
                return player;
            }
        }
        throw new IllegalArgumentException("Unknown player: " + playerId);
    }

    /** The players to invite, known to the server and other than the inviter. */
    static List<PlayerData> invitees(PlayerData inviter, List<String> playerIds) {
        List<PlayerData> list = new ArrayList<>();
        for (String playerId : playerIds) {
            PlayerData invitee = playerById(playerId);
            if (invitee == inviter || list.contains(invitee)) {
                throw new IllegalArgumentException("Cannot invite " + playerId + " twice or oneself");
            }
            list.add(invitee);
        }
        return list;
    }

    static <T> List<T> callbacks(Map<String, List<T>> map, PlayerData player) {
        List<T> list = map.get(player.playerId);
        if (list == null) {
            list = new ArrayList<>();
            map.put(player.playerId, list);
        }
        return list;
    }

    /** Invites a participant of a room or match; the invited player is told, or notified. */
    static void invite(Activity activity, MultiplayerData target, int type, ParticipantData invitee) {
        ParticipantData inviter = target.participants.get(0);
        Invitation invitation = new Invitation("inv_" + (++invitationCount), type, inviter.toParticipant(), game(activity, inviter.player),
                System.currentTimeMillis(), target.variant, target.autoMatchSlots());
        invitations.put(invitation.getInvitationId(), new InvitationData(invitation, invitee.player, target));
        List<InvitationCallback> told = new ArrayList<>(callbacks(invitationCallbacks, invitee.player));
        if (told.isEmpty()) {
            invitee.player.notifications.add(NOTIFICATION_INVITATION);
            invitee.player.activationHint = new Bundle();
            invitee.player.activationHint.putParcelable("invitation", invitation);
        }
        for (InvitationCallback callback : told) {
            tell(() -> callback.onInvitationReceived(invitation));
        }
    }

    /** Takes the player's invitation of the given type away, as it is answered; fails if there is none. */
    static InvitationData answer(PlayerData player, String invitationId, int type) {
        InvitationData data = invitations.get(invitationId);
        if (data == null || data.invitee != player || data.invitation.getInvitationType() != type) {
            throw new IllegalArgumentException("No such invitation: " + invitationId);
        }
        withdraw(data);
        return data;
    }

    static void withdraw(InvitationData data) {
        invitations.remove(data.invitation.getInvitationId());
        for (InvitationCallback callback : new ArrayList<>(callbacks(invitationCallbacks, data.invitee))) {
            tell(() -> callback.onInvitationRemoved(data.invitation.getInvitationId()));
        }
    }

    /** Withdraws every invitation still out to a room or match that ended. */
    static void withdrawAll(MultiplayerData target) {
        for (InvitationData data : new ArrayList<>(invitations.values())) {
            if (data.target == target) {
                withdraw(data);
            }
        }
    }

    /** The window to pick opponents in; it hands back the picked player ids and auto-match counts. */
    static Intent selectOpponentsIntent(int minPlayers, int maxPlayers, boolean allowAutomatch) {
        return new Intent("com.google.android.gms.games.SHOW_SELECT_OPPONENTS").putExtra("min_players", minPlayers)
                .putExtra("max_players", maxPlayers).putExtra("allow_automatch", allowAutomatch);
    }

    /** Two players met in a game: each becomes the most recent in the other's played-with list. */
    static void met(PlayerData a, PlayerData b) {
        long now = System.currentTimeMillis();
        for (PlayerData[] pair : new PlayerData[][] {{a, b}, {b, a}}) {
            Player other = pair[1].toPlayer();
            pair[0].playedWith.removeIf(player -> player.getPlayerId().equals(other.getPlayerId()));
            pair[0].playedWith.add(0, new Player(other.getPlayerId(), other.getDisplayName(), now, now, other.getLevelInfo()));
        }
    }
}

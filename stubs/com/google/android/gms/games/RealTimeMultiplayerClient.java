/*
 * Stand-in for Play Games' RealTimeMultiplayerClient: real-time rooms kept by the server
 * (GamesServer). A created room holds the player (p_1, connected) and the invited players, who
 * get an invitation to join (accept), decline or dismiss. What happens in the room is reported
 * through the callbacks of the RoomConfig each participant created or joined it with: the room
 * created, joined or left, peers invited, joined, declined, left, connected, and the room
 * connected once nobody is still invited. Messages go to participants connected to the room; a
 * reliable one to anyone else fails with 7001 (send failed), and from outside the room with 7004
 * (room not joined). The room goes when its last participant leaves. Windows (select opponents,
 * waiting room) are Intents; the waiting room holds the room under "room", to hand back.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.GamesServer.ParticipantData;
import com.google.android.gms.games.GamesServer.PlayerData;
import com.google.android.gms.games.GamesServer.RoomData;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.realtime.OnRealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateCallback;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateCallback;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Each call runs on the signed-in player's server data through GamesServer.call. A room change
 * recomputes the room's status: inviting while anyone is still invited, else auto-matching while
 * slots are open, else active. Events go to the RoomConfig callbacks through GamesServer.tell.
 * Join and decline compare the status before and after, so onRoomConnected fires only when the
 * room turns active.
 */
public class RealTimeMultiplayerClient {

    private static final int REAL_TIME_MESSAGE_SEND_FAILED = 7001;
    private static final int REAL_TIME_ROOM_NOT_JOINED = 7004;

    /** Told on the main looper whether a reliable message reached its recipient (status 0). */
    public interface ReliableMessageSentCallback {
        void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
    }

    private final Activity activity;
    private final GoogleSignInAccount account;

    RealTimeMultiplayerClient(Activity activity, GoogleSignInAccount account) {
        this.activity = activity;
        this.account = account;
    }

    public Task<Void> create(RoomConfig config) {
        return GamesServer.call(account, p -> {
            List<PlayerData> invitees = GamesServer.invitees(p, config.getInvitedPlayerIds());
            RoomData room = new RoomData("room_" + (++GamesServer.roomCount), config.getVariant(), config.getAutoMatchCriteria());
            if (invitees.isEmpty() && room.autoMatchSlots() == 0) {
                throw new IllegalArgumentException("A room needs invited players or auto-match criteria");
            }
            ParticipantData me = room.add(p, GamesServer.STATUS_JOINED);
            me.connected = true;
            me.config = config;
            List<String> invited = new ArrayList<>();
            for (PlayerData invitee : invitees) {
                ParticipantData participant = room.add(invitee, GamesServer.STATUS_INVITED);
                GamesServer.invite(activity, room, Invitation.INVITATION_TYPE_REAL_TIME, participant);
                invited.add(participant.participantId);
            }
            room.status = status(room);
            GamesServer.rooms.put(room.id, room);
            Room seen = room.toRoom();
            GamesServer.tell(() -> config.getRoomUpdateCallback().onRoomCreated(0, seen));
            if (!invited.isEmpty()) {
                tell(config, callback -> callback.onPeerInvitedToRoom(seen, invited));
            }
            if (room.status == GamesServer.ROOM_AUTO_MATCHING) {
                tell(config, callback -> callback.onRoomAutoMatching(seen));
            }
            tell(config, callback -> callback.onConnectedToRoom(seen));
            return null;
        });
    }

    /** Joins the room of the invitation the config accepts. */
    public Task<Void> join(RoomConfig config) {
        return GamesServer.call(account, p -> {
            RoomData room = (RoomData) GamesServer.answer(p, config.getInvitationId(), Invitation.INVITATION_TYPE_REAL_TIME).target;
            ParticipantData me = room.of(p);
            me.status = GamesServer.STATUS_JOINED;
            me.connected = true;
            me.config = config;
            List<String> peers = new ArrayList<>();
            for (ParticipantData other : connected(room, me)) {
                GamesServer.met(p, other.player);
                peers.add(other.participantId);
            }
            int before = room.status;
            room.status = status(room);
            Room seen = room.toRoom();
            List<String> joined = Collections.singletonList(me.participantId);
            GamesServer.tell(() -> config.getRoomUpdateCallback().onJoinedRoom(0, seen));
            tell(config, callback -> callback.onConnectedToRoom(seen));
            tell(config, callback -> callback.onPeersConnected(seen, peers));
            for (ParticipantData other : connected(room, me)) {
                tell(other.config, callback -> callback.onPeerJoined(seen, joined));
                tell(other.config, callback -> callback.onPeersConnected(seen, joined));
                tell(other.config, callback -> callback.onP2PConnected(me.participantId));
            }
            roomConnected(room, before, seen);
            return null;
        });
    }

    public Task<Void> declineInvitation(String invitationId) {
        return GamesServer.call(account, p -> {
            RoomData room = (RoomData) GamesServer.answer(p, invitationId, Invitation.INVITATION_TYPE_REAL_TIME).target;
            ParticipantData me = room.of(p);
            me.status = GamesServer.STATUS_DECLINED;
            int before = room.status;
            room.status = status(room);
            Room seen = room.toRoom();
            for (ParticipantData other : connected(room, me)) {
                tell(other.config, callback -> callback.onPeerDeclined(seen, Collections.singletonList(me.participantId)));
            }
            roomConnected(room, before, seen);
            return null;
        });
    }

    /** Takes the invitation off the player's list; the room still counts the player as invited. */
    public Task<Void> dismissInvitation(String invitationId) {
        return GamesServer.call(account, p -> {
            GamesServer.answer(p, invitationId, Invitation.INVITATION_TYPE_REAL_TIME);
            return null;
        });
    }

    public Task<Void> leave(RoomConfig config, String roomId) {
        return GamesServer.call(account, p -> {
            RoomData room = GamesServer.rooms.get(roomId);
            ParticipantData me = joined(room, p, roomId);
            RoomUpdateCallback callback = (config != null ? config : me.config).getRoomUpdateCallback();
            me.status = GamesServer.STATUS_LEFT;
            me.connected = false;
            me.config = null;
            Room seen = room.toRoom();
            List<String> left = Collections.singletonList(me.participantId);
            GamesServer.tell(() -> callback.onLeftRoom(0, roomId));
            List<ParticipantData> others = connected(room, me);
            for (ParticipantData other : others) {
                tell(other.config, status -> status.onPeerLeft(seen, left));
                tell(other.config, status -> status.onPeersDisconnected(seen, left));
                tell(other.config, status -> status.onP2PDisconnected(me.participantId));
            }
            if (others.isEmpty()) {
                GamesServer.rooms.remove(roomId);
                GamesServer.withdrawAll(room);
            }
            return null;
        });
    }

    public Task<Intent> getSelectOpponentsIntent(int minPlayers, int maxPlayers, boolean allowAutomatch) {
        return GamesServer.call(account, p -> GamesServer.selectOpponentsIntent(minPlayers, maxPlayers, allowAutomatch));
    }

    public Task<Intent> getWaitingRoomIntent(Room room, int minParticipantsToStart) {
        return GamesServer.call(account, p -> {
            RoomData data = GamesServer.rooms.get(room.getRoomId());
            joined(data, p, room.getRoomId());
            return new Intent("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM").putExtra("room", data.toRoom())
                    .putExtra("min_participants_to_start", minParticipantsToStart);
        });
    }

    /** The Task gives the message's token; the callback tells whether it reached the recipient. */
    public Task<Integer> sendReliableMessage(byte[] messageData, String roomId, String recipientParticipantId,
            ReliableMessageSentCallback callback) {
        return GamesServer.call(account, p -> {
            int token = ++GamesServer.messageCount;
            RoomData room = GamesServer.rooms.get(roomId);
            ParticipantData me = room == null ? null : room.of(p);
            ParticipantData to = room == null ? null : room.byId(recipientParticipantId);
            int status = me == null || !me.connected ? REAL_TIME_ROOM_NOT_JOINED : to == null || !to.connected ? REAL_TIME_MESSAGE_SEND_FAILED : 0;
            if (status == 0) {
                deliver(me, to, messageData, true);
            }
            later(() -> callback.onRealTimeMessageSent(status, token, recipientParticipantId));
            return token;
        });
    }

    /** Sends to the given participants; those not connected miss it, as unreliable messages may. */
    public Task<Void> sendUnreliableMessage(byte[] messageData, String roomId, List<String> recipientParticipantIds) {
        return GamesServer.call(account, p -> {
            RoomData room = GamesServer.rooms.get(roomId);
            ParticipantData me = joined(room, p, roomId);
            List<ParticipantData> to = new ArrayList<>();
            for (String participantId : recipientParticipantIds) {
                if (room.byId(participantId) == null) {
                    throw new IllegalArgumentException("No participant " + participantId + " in room " + roomId);
                }
                to.add(room.byId(participantId));
            }
            for (ParticipantData recipient : to) {
                if (recipient.connected) {
                    deliver(me, recipient, messageData, false);
                }
            }
            return null;
        });
    }

    public Task<Void> sendUnreliableMessageToOthers(byte[] messageData, String roomId) {
        return GamesServer.call(account, p -> {
            RoomData room = GamesServer.rooms.get(roomId);
            ParticipantData me = joined(room, p, roomId);
            for (ParticipantData other : connected(room, me)) {
                deliver(me, other, messageData, false);
            }
            return null;
        });
    }

    private static ParticipantData joined(RoomData room, PlayerData p, String roomId) {
        ParticipantData me = room == null ? null : room.of(p);
        if (me == null || !me.connected) {
            throw new IllegalStateException("The player is not in room " + roomId);
        }
        return me;
    }

    private static List<ParticipantData> connected(RoomData room, ParticipantData except) {
        List<ParticipantData> list = new ArrayList<>();
        for (ParticipantData participant : room.participants) {
            if (participant.connected && participant != except) {
                list.add(participant);
            }
        }
        return list;
    }

    private static int status(RoomData room) {
        for (ParticipantData participant : room.participants) {
            if (participant.status == GamesServer.STATUS_INVITED) {
                return GamesServer.ROOM_INVITING;
            }
        }
        return room.autoMatchSlots() > 0 ? GamesServer.ROOM_AUTO_MATCHING : GamesServer.ROOM_ACTIVE;
    }

    /** Once nobody is still invited or awaited, every participant in the room is told it is connected. */
    private static void roomConnected(RoomData room, int before, Room seen) {
        if (before != GamesServer.ROOM_ACTIVE && room.status == GamesServer.ROOM_ACTIVE) {
            for (ParticipantData participant : connected(room, null)) {
                RoomUpdateCallback callback = participant.config.getRoomUpdateCallback();
                GamesServer.tell(() -> callback.onRoomConnected(0, seen));
            }
        }
    }

    private static void tell(RoomConfig config, Consumer<RoomStatusUpdateCallback> message) {
        RoomStatusUpdateCallback callback = config.getRoomStatusUpdateCallback();
        if (callback != null) {
            GamesServer.tell(() -> message.accept(callback));
        }
    }

    /** A message travels: it arrives, and its delivery is told, after the send has returned. */
    private static void later(Runnable message) {
        GamesServer.tell(() -> GamesServer.tell(message));
    }

    private static void deliver(ParticipantData from, ParticipantData to, byte[] messageData, boolean reliable) {
        OnRealTimeMessageReceivedListener listener = to.config.getOnMessageReceivedListener();
        if (listener != null) {
            RealTimeMessage message = new RealTimeMessage(from.participantId, messageData.clone(), reliable);
            later(() -> listener.onRealTimeMessageReceived(message));
        }
    }
}

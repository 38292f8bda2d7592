package com.zalvolio.gameservices;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREFunction;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.RealTimeMultiplayerClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationCallback;
import com.google.android.gms.games.multiplayer.realtime.OnRealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateCallback;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateCallback;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchUpdateCallback;
import java.util.ArrayList;
import java.util.List;

import norleRa.ExConsts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between AIR and Google Play Games. Results go back to ActionScript as async status events
 * whose payload is usually a JSON string, with status 0 for success and -1 for failure plus a msg.
 */
public class AirCommand implements FREFunction, ActivityResultCallback, StateChangeCallback, OnRealTimeMessageReceivedListener
{
    private int _invitePlayersVariant = -1;
    private int _gravity = 48;

    private Activity _activity;
    /**
     * Field initializers run before the constructor body, so _aaw is set by the time the
     * constructor registers listeners.
     */
    private AndroidActivityWrapper _aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();

    private boolean isInitCalled = false;
    private boolean isDialogCalled = false;
    private boolean isDialogClicked = false;

    private boolean _waitingRoomFinishedFromCode = false;
    private Player _currPlayer;

    // snapshot
    private SnapshotsClient.SnapshotConflict conflictedResult;

    // leaderboard
    private LeaderboardScoreBuffer scoresBuffer;
    private int scoreLoadCount = -1;

    // real time multiplayer
    private Room _currRoom = null;
    /**
     * Null until a room config is stored.
     */
    private RoomConfig _joinedRoomConfig = null;

    // turn based multiplayer
    private TurnBasedMatch _currMatch = null;
    /**
     * Starts empty rather than null.
     */
    private List<TurnBasedMatch> _matches = new ArrayList<>();

    // others
    private boolean _isForceLeave = false;

    // invite players to real time room
    private int _invitePlayersBitmask = 0;

    // =============================================================================
    // Real time multiplayer
    // =============================================================================
    private RoomStatusUpdateCallback _roomStatusUpdateCallback = new RoomStatusUpdateCallback() {
        // Called when we are in the process of connecting to the set of peers in a room.
        @Override
        public void onRoomConnecting(@Nullable Room room) {
            try {
                // The room is stored before the payload is built. A JSONException below skips the
                // event but _currRoom is already updated. Since room is @Nullable, this can also
                // set _currRoom to null.
                _currRoom = room;

                JSONObject obj = new JSONObject();
                obj.put("event", "onRoomConnecting");
                obj.put("room", convertRoomToJsonObject(_currRoom));

                // Every room status change goes out under the one ROOM_STATUS_UPDATED event type.
                // The ActionScript side tells them apart by the "event" field.
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ROOM_STATUS_UPDATED, obj.toString());
            } catch (JSONException e) {
                toTrace(e.getMessage());
            }
        }

        // Called when the room is in the process of auto-matching players.
        @Override
        public void onRoomAutoMatching(@Nullable Room room) {
            try {
                _currRoom = room;

                JSONObject obj = new JSONObject();
                obj.put("event", "onRoomAutoMatching");
                obj.put("room", convertRoomToJsonObject(_currRoom));

                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ROOM_STATUS_UPDATED, obj.toString());
            } catch (JSONException e) {
                toTrace(e.getMessage());
            }
        }

        // Called when a peer has been invited by the current player to join the room.
        @Override
        public void onPeerInvitedToRoom(@Nullable Room room, @NonNull List<String> participantIds) {
            try {
                _currRoom = room;

                JSONObject obj = new JSONObject();
                obj.put("event", "onPeerInvitedToRoom");
                obj.put("room", convertRoomToJsonObject(_currRoom));
                // The participant ids are copied into a JSONArray in list order, so an empty list
                // gives [].
                obj.put("participantIds", new JSONArray(participantIds));

                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ROOM_STATUS_UPDATED, obj.toString());
            } catch (JSONException e) {
                toTrace(e.getMessage());
            }
        }

        // Called when a peer has declined to join the room.
        @Override
        public void onPeerDeclined(@Nullable Room room, @NonNull List<String> participantIds) {
            try {
                _currRoom = room;

                JSONObject obj = new JSONObject();
                obj.put("event", "onPeerDeclined");
                obj.put("room", convertRoomToJsonObject(_currRoom));
                obj.put("participantIds", new JSONArray(participantIds));

                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ROOM_STATUS_UPDATED, obj.toString());
            } catch (JSONException e) {
                toTrace(e.getMessage());
            }
        }

        // Called when a peer has joined the room.
        @Override
        public void onPeerJoined(@Nullable Room room, @NonNull List<String> participantIds) {
            try {
                _currRoom = room;

                JSONObject obj = new JSONObject();
                obj.put("event", "onPeerJoined");
                obj.put("room", convertRoomToJsonObject(_currRoom));
                obj.put("participantIds", new JSONArray(participantIds));

                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ROOM_STATUS_UPDATED, obj.toString());
            } catch (JSONException e) {
                toTrace(e.getMessage());
            }
        }

        // Called when a peer has left the room.
        @Override
        public void onPeerLeft(@Nullable Room room, @NonNull List<String> participantIds) {
            try {
                _currRoom = room;

                JSONObject obj = new JSONObject();
                obj.put("event", "onPeerLeft");
                obj.put("room", convertRoomToJsonObject(_currRoom));
                obj.put("participantIds", new JSONArray(participantIds));

                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ROOM_STATUS_UPDATED, obj.toString());
            } catch (JSONException e) {
                toTrace(e.getMessage());
            }
        }

        // Called when we are connected to the room.
        @Override
        public void onConnectedToRoom(@Nullable Room room) {
            try {
                _currRoom = room;

                JSONObject obj = new JSONObject();
                obj.put("event", "onConnectedToRoom");
                obj.put("room", convertRoomToJsonObject(_currRoom));

                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ROOM_STATUS_UPDATED, obj.toString());
            } catch (JSONException e) {
                toTrace(e.getMessage());
            }
        }

        // Called when we get disconnected from the room.
        @Override
        public void onDisconnectedFromRoom(@Nullable Room room) {
            try {
                _currRoom = room;

                JSONObject obj = new JSONObject();
                obj.put("event", "onDisconnectedFromRoom");
                obj.put("room", convertRoomToJsonObject(_currRoom));

                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ROOM_STATUS_UPDATED, obj.toString());
            } catch (JSONException e) {
                toTrace(e.getMessage());
            }
        }

        // These calls are made when peers become connected or disconnected.
        @Override
        public void onPeersConnected(@Nullable Room room, @NonNull List<String> participantIds) {
            try {
                _currRoom = room;

                JSONObject obj = new JSONObject();
                obj.put("event", "onPeersConnected");
                obj.put("room", convertRoomToJsonObject(_currRoom));
                obj.put("participantIds", new JSONArray(participantIds));

                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ROOM_STATUS_UPDATED, obj.toString());
            } catch (JSONException e) {
                toTrace(e.getMessage());
            }
        }

        // Same payload shape as onPeersConnected, differing only in the event name.
        @Override
        public void onPeersDisconnected(@Nullable Room room, @NonNull List<String> participantIds) {
            try {
                _currRoom = room;

                JSONObject obj = new JSONObject();
                obj.put("event", "onPeersDisconnected");
                obj.put("room", convertRoomToJsonObject(_currRoom));
                obj.put("participantIds", new JSONArray(participantIds));

                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ROOM_STATUS_UPDATED, obj.toString());
            } catch (JSONException e) {
                toTrace(e.getMessage());
            }
        }

        // Called when a peer-to-peer connection with a participant is made or lost.
        @Override
        public void onP2PConnected(@NonNull String participantId) {
            // Peer-to-peer events carry only the participant id and leave _currRoom untouched.
            try {
                JSONObject obj = new JSONObject();
                obj.put("event", "onP2PConnected");
                obj.put("participantId", participantId);

                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ROOM_STATUS_UPDATED, obj.toString());
            } catch (JSONException e) {
                toTrace(e.getMessage());
            }
        }

        // Same payload shape as onP2PConnected, differing only in the event name.
        @Override
        public void onP2PDisconnected(@NonNull String participantId) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("event", "onP2PDisconnected");
                obj.put("participantId", participantId);

                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ROOM_STATUS_UPDATED, obj.toString());
            } catch (JSONException e) {
                toTrace(e.getMessage());
            }
        }
    };

    /**
     * Reports the outcome of create, join, leave and connect requests. Each call builds a fresh
     * payload, so fields never carry over between events.
     */
    private RoomUpdateCallback _roomUpdateCallback = new RoomUpdateCallback() {
        /**
         * Called when room has been created
         *
         * @param statusCode 0 on success, 7000 (real time connection failed),
         * 6003 (multiplayer disabled) or 1 (internal error)
         *
         * @param room the newly created room.
         */
        @Override
        public void onRoomCreated(int statusCode, @Nullable Room room) {
            JSONObject obj = new JSONObject();

            try {
                if(statusCode != 0) {
                    // Failures carry status -1 and a msg but no room.
                    obj.put("status", -1);
                    if (statusCode == 7000) {
                        obj.put("msg", "REAL_TIME_CONNECTION_FAILED");
                    } else if (statusCode == 6003) {
                        obj.put("msg", "MULTIPLAYER_DISABLED");
                    } else if (statusCode == 1) {
                        obj.put("msg", "INTERNAL_ERROR");
                    } else {
                        // Codes without a name fall through here, e.g. 6001 gives "resultCode:
                        // 6001".
                        obj.put("msg", "resultCode: " + statusCode);
                    }
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.REAL_TIME_ROOM_CREATED, obj.toString());

                } else {
                    obj.put("status", 0);
                    // The room is converted before it is stored. If conversion throws, _currRoom
                    // keeps the previous room and no event is sent.
                    obj.put("room", convertRoomToJsonObject(room));
                    // _currRoom is replaced only on success; a failed create leaves the earlier
                    // room in place.
                    _currRoom = room;
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.REAL_TIME_ROOM_CREATED, obj.toString());
                }
            } catch (JSONException e) {
                toTrace(e.getMessage());
            }
        }

        /**
         * Called when we've joined a room.
         *
         * @param statusCode 0 on success, 7000 (real time connection failed),
         * 6003 (multiplayer disabled) or 1 (internal error)
         *
         * @param room room the room we're joined to.
         */
        @Override
        public void onJoinedRoom(int statusCode, @Nullable Room room) {
            JSONObject obj = new JSONObject();

            try {
                if(statusCode != 0) {
                    obj.put("status", -1);
                    if (statusCode == 7000) {
                        obj.put("msg", "REAL_TIME_CONNECTION_FAILED");
                    } else if (statusCode == 6003) {
                        obj.put("msg", "MULTIPLAYER_DISABLED");
                    } else if (statusCode == 1) {
                        obj.put("msg", "INTERNAL_ERROR");
                    } else {
                        obj.put("msg", "resultCode: " + statusCode);
                    }
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.REAL_TIME_ROOM_JOINED, obj.toString());

                } else {
                    obj.put("status", 0);
                    obj.put("room", convertRoomToJsonObject(room));
                    // As with creation, a failed join leaves _currRoom unchanged.
                    _currRoom = room;
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.REAL_TIME_ROOM_JOINED, obj.toString());
                }
            } catch (JSONException e) {
                toTrace(e.getMessage());
            }
        }

        /**
         * Called when we've left the room.
         *
         * @param statusCode 0 on success, anything else is reported as an internal error
         *
         * @param roomId the ID of the room that was left.
         */
        @Override
        public void onLeftRoom(int statusCode, @NonNull String roomId) {
            // This object is created before the try block so the dispatch below can still reach it
            // after a JSONException.
            JSONObject obj = new JSONObject();

            try {
                // Any nonzero code is reported as INTERNAL_ERROR, and roomId is added for success
                // and failure alike.
                if(statusCode == 0) {
                    obj.put("status", 0);

                } else {
                    obj.put("status", -1);
                    obj.put("msg", "INTERNAL_ERROR");
                }

                obj.put("roomId", roomId);

            } catch (JSONException e) {
                toTrace(e.getMessage());
            }

            // The left event is sent outside the try block, so it still goes out if building the
            // payload failed part way. In that case it may lack status or roomId.
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.REAL_TIME_ROOM_LEFT, obj.toString());
            // The flag is cleared only after REAL_TIME_ROOM_LEFT has been sent. Code reading it
            // while handling the event still sees the forced leave.
            if(_isForceLeave) {
                // the forced leave has been handled, reset the flag
                _isForceLeave = false;
            }

            // The room must be passed before it is cleared on the next line, so this extra
            // ROOM_STATUS_UPDATED event still carries the room that was left. Swapping the two
            // lines would send a null room.
            _roomStatusUpdateCallback.onDisconnectedFromRoom(_currRoom);
            _currRoom = null;
        }

        /**
         * Called when all the participants in the room are connected.
         *
         * @param statusCode 0 on success, anything else is reported as an internal error
         *
         * @param room the room
         */
        @Override
        public void onRoomConnected(int statusCode, @Nullable Room room) {
            JSONObject obj = new JSONObject();

            try {
                if(statusCode == 0) {
                    obj.put("status", 0);
                    obj.put("room", convertRoomToJsonObject(room));
                    // On failure _currRoom stays as it was, and the payload has a msg but no room.
                    _currRoom = room;

                } else {
                    obj.put("status", -1);
                    obj.put("msg", "INTERNAL_ERROR");
                }

                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.REAL_TIME_ROOM_CONNECTED, obj.toString());

            } catch (JSONException e) {
                toTrace(e.getMessage());
            }
        }
    };

    /**
     * Reports delivery of each reliable message. tokenId and the recipient are sent only on
     * success.
     */
    private RealTimeMultiplayerClient.ReliableMessageSentCallback _reliableMsgSentCallback = new RealTimeMultiplayerClient.ReliableMessageSentCallback() {
        @Override
        public void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId) {
            JSONObject obj = new JSONObject();

            try {
                if(statusCode == 0) {
                    obj.put("status", 0);
                    obj.put("tokenId", tokenId);
                    obj.put("recipientParticipantId", recipientParticipantId);

                } else {
                    // Failures carry status -1 and a msg but no tokenId or recipient.
                    obj.put("status", -1);

                    if(statusCode == 7001) {
                        obj.put("msg", "REAL_TIME_MESSAGE_SEND_FAILED");

                    } else if(statusCode == 7004) {
                        obj.put("msg", "REAL_TIME_ROOM_NOT_JOINED");

                    } else {
                        // Unknown send codes use the prefix "statusCode: ", not "resultCode: " as
                        // in the room callbacks. Code that parses msg must accept both.
                        obj.put("msg", "statusCode: " + statusCode);
                    }
                }

                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.MESSAGE_SENT, obj.toString());

            } catch (JSONException e) {
                toTrace(e.getMessage());
            }
        }
    };

    //================================================================================
    // Invitations and turn based multiplayer
    //================================================================================
    private InvitationCallback _invitationCallback = new InvitationCallback() {
        // Called when we get an invitation to play a game.
        @Override
        public void onInvitationReceived(@NonNull Invitation invitation) {
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.INVITATION_RECEIVED, convertInvitationToJson(invitation).toString());
        }

        // Called when an invitation is removed.
        @Override
        public void onInvitationRemoved(@NonNull String invitationId) {
            // This event's payload is the bare invitation id string, not JSON like most other
            // events.
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.INVITATION_REMOVED, invitationId);
        }
    };

    private TurnBasedMatchUpdateCallback _turnBasedMatchUpdateCallback = new TurnBasedMatchUpdateCallback() {
        // Called when a turn based match is received.
        @Override
        public void onTurnBasedMatchReceived(@NonNull TurnBasedMatch match) {
            // Every received match replaces _currMatch, whatever match was current before.
            _currMatch = match;
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.TURN_BASED_MATCH_RECEIVED, matchToJsonObject(_currMatch.getMatchId(), 0).toString());
        }

        // Called when a turn based match is removed.
        @Override
        public void onTurnBasedMatchRemoved(@NonNull String matchId) {
            // The payload is the bare match id, and _currMatch is not cleared even if it is the
            // match removed.
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.TURN_BASED_MATCH_REMOVED, matchId);
        }
    };

    /**
     * Inside the anonymous callbacks, this means the callback object. This field refers to the
     * enclosing AirCommand.
     */
    private AirCommand _holder = this;

    public AirCommand() {
        // Each instance registers itself for activity results and activity state changes.
        _aaw.addActivityResultListener(this);
        // This uses the wrapper's method name exactly as spelled.
        _aaw.addActivityStateChangeListner(this);
    }
}

/*
 * Translates command strings sent from ActionScript into Google Play Games client calls, and
 * reports the outcomes back as asynchronous status events. call() resolves args[0] against the
 * commands enum, refreshes _activity from the context and routes to a handler. Most handlers start
 * a Task and answer from its listeners, while the getters return an FREObject at once. Native
 * windows answer through onActivityResult, lifecycle changes arrive through
 * onActivityStateChanged, and room, invitation, match and message listeners push updates on their
 * own. Fields such as _currRoom, _currMatch, _matches, conflictedResult and scoresBuffer carry
 * state from one command to the next, and init must come before any connect or disconnect work.
 */
package com.zalvolio.gameservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.WindowManager;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.EventsClient;
import com.google.android.gms.games.Game;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.GamesMetadataClient;
import com.google.android.gms.games.InvitationsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.NotificationsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.PlayerLevel;
import com.google.android.gms.games.PlayerLevelInfo;
import com.google.android.gms.games.PlayerStatsClient;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.RealTimeMultiplayerClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.TurnBasedMultiplayerClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.event.Event;
import com.google.android.gms.games.event.EventBuffer;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.InvitationCallback;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.realtime.OnRealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateCallback;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateCallback;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchUpdateCallback;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.zalvolio.Conversions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import norleRa.ExConsts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between AIR and Google Play Games. Results go back to ActionScript as async status events
 * whose payload is usually a JSON string, with status 0 for success and -1 for failure plus a msg.
 * When a payload cannot be built, the JSONException is only traced and no event is sent, so AS3
 * may see a STARTED event with no matching ENDED.
 */
@SuppressWarnings({"unused", "WeakerAccess", "FieldCanBeLocal"})
public class AirCommand implements FREFunction, ActivityResultCallback, StateChangeCallback, OnRealTimeMessageReceivedListener
{
    // Replaced with the FREContext's activity at the start of every call(), so it is null until
    // the first command arrives. Every client getter and every startActivityForResult goes through
    // it, including listeners that fire long after the call that created them.
    private Activity _activity;
    // Fetched once when the instance is built. The constructor registers this object with it so
    // that activity results and lifecycle changes are delivered here.
    private AndroidActivityWrapper _aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();

    // Gate for toConnect and toDisconnect, which both do nothing while it is false. The init
    // command sets it before connecting, and dismiss clears it only after disconnecting. A RESUMED
    // or STOPPED lifecycle change before init, or after dismiss, therefore touches no client.
    private boolean isInitCalled = false;
    // Set by showTestVersionDialog: the first flag when the dialog is shown, the second when its
    // OK button is pressed.
    private boolean isDialogCalled = false, isDialogClicked = false;

    // Vertical edge that Games popups are biased towards. Games_setGravityForPopups maps the AS3
    // code into it, and toConnect applies it again, combined with CENTER_HORIZONTAL, after each
    // successful player fetch, so the choice survives a reconnect.
    private int _gravity = Gravity.TOP;

    /**
     * When true, a closed waiting room reports only WAITING_ROOM_WINDOW_DISMISSED and never
     * WAITING_ROOM_RESULT.
     * Reset to false each time the waiting room window is opened.
     */
    private boolean _waitingRoomFinishedFromCode = false;
    // Signed-in player cached by toConnect. While it is non-null, toConnect skips both the player
    // fetch and the CONNECT_SUCCESS event. toDisconnect sets it back to null, so the next connect
    // fetches the player again. The player_get command serializes whatever is cached here.
    private Player _currPlayer;

    // snapshot
    /**
     * Pending snapshot conflict. It is set when opening a snapshot in snapshot_save, or a resolve,
     * returns a conflict, and cleared when a save or a load starts. snapshot_resolveConflict acts
     * only while it is non-null and its id equals the one passed in.
     */
    private SnapshotsClient.SnapshotConflict conflictedResult;

    // leaderboard
    private LeaderboardScoreBuffer scoresBuffer;
    /**
     * -1 means no score load has started yet. Together with scoresBuffer it gates
     * leaderboards_loadMoreScores.
     * Stays -1 until a top or player-centered load sets it. loadMoreScores passes it on as the
     * page size.
     */
    private int scoreLoadCount = -1;

    // real time multiplayer
    // Room where the currently active game is taking place; null if we're
    // not playing.
    private Room _currRoom = null;
    /**
     * Config from the latest join or create call. realTime_leaveRoom passes it back to leave(), so
     * it must describe the room being left.
     * Null until a room config is stored.
     */
    private RoomConfig _joinedRoomConfig = null;

    // turn based multiplayer
    private TurnBasedMatch _currMatch = null;
    /**
     * Known turn-based matches, searched by verifyMatch when the id is not that of _currMatch.
     * Filled only by loadMatchesByStatus, which replaces its contents on every successful load.
     * Starts empty rather than null.
     */
    private List<TurnBasedMatch> _matches = new ArrayList<>();

    // others
    private boolean _isForceLeave = false;

    // invite players to real time room
    /**
     * Echoed unchanged in the INVITING_PLAYERS_RESULT payload, so the 0 and -1 defaults show up
     * there if nothing assigns them first.
     * Hold the values given when a select-opponents window opened, for use once its result comes
     * back. They stay at 0 and -1 until such a window opens successfully.
     */
    private int _invitePlayersBitmask = 0;
    private int _invitePlayersVariant = -1;
    // =============================================================================
    // Real time multiplayer
    // =============================================================================
    private RoomStatusUpdateCallback _roomStatusUpdateCallback = new RoomStatusUpdateCallback() {
        // Called when we are in the process of connecting to the set of peers in a room.
        @Override
        public void onRoomConnecting(@Nullable Room room) {
            // Every room-level status callback stores the room it receives in _currRoom before
            // building the payload. The synchronous room_* getters in call() therefore read the
            // state from the most recent notification.
            try {
                _currRoom = room;

                // All status callbacks share one event type, ROOM_STATUS_UPDATED. The "event" key
                // names the callback so AS3 can tell them apart, and "room" holds the
                // convertRoomToJsonObject form.
                JSONObject obj = new JSONObject();
                obj.put("event", "onRoomConnecting");
                obj.put("room", convertRoomToJsonObject(_currRoom));

                // AS3 receives the string form, for example
                // {"event":"onRoomConnecting","room":{...}}, and has to parse it as JSON itself.
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ROOM_STATUS_UPDATED, obj.toString());
            } catch (JSONException e) {
                // A failed put is only traced. This callback then sends nothing, so AS3 never sees
                // that status change.
                toTrace(e.getMessage());
            }
        }

        // Called when the room is in the process of auto-matching players.
        @Override
        public void onRoomAutoMatching(@Nullable Room room) {
            // Same payload shape as onRoomConnecting under a different event name. _currRoom is
            // replaced first, so later getters see the room that is auto-matching.
            try {
                _currRoom = room;

                JSONObject obj = new JSONObject();
                obj.put("event", "onRoomAutoMatching");
                // The payload is built from _currRoom right after it is assigned, so the payload
                // and the field describe the same room object.
                obj.put("room", convertRoomToJsonObject(_currRoom));

                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ROOM_STATUS_UPDATED, obj.toString());
            } catch (JSONException e) {
                toTrace(e.getMessage());
            }
        }

        // Called when a peer has been invited by the current player to join the room.
        @Override
        public void onPeerInvitedToRoom(@Nullable Room room, @NonNull List<String> participantIds) {
            // Peer callbacks add one more key to the room-only payload: the list of affected
            // participant ids. That list can hold several ids when several peers change at once.
            try {
                _currRoom = room;

                JSONObject obj = new JSONObject();
                obj.put("event", "onPeerInvitedToRoom");
                obj.put("room", convertRoomToJsonObject(_currRoom));
                // The id list is wrapped in a JSONArray, so AS3 receives an array of strings, for
                // example ["p_2","p_3"] for two invited peers.
                obj.put("participantIds", new JSONArray(participantIds));

                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ROOM_STATUS_UPDATED, obj.toString());
            } catch (JSONException e) {
                toTrace(e.getMessage());
            }
        }

        // Called when a peer has declined to join the room.
        @Override
        public void onPeerDeclined(@Nullable Room room, @NonNull List<String> participantIds) {
            // A decline also refreshes _currRoom, so the room inside the payload shows the
            // participant list as the service reported it after the decline.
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
            // Joined peers arrive together with the updated room, so AS3 can read the new ids from
            // either "participantIds" or the room's own list.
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
            // Departed peers are reported with the room as it stands after they left, and that
            // room is also what the getters now answer from.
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
            // Sent when this device connects to the room. The later signal that all participants
            // are connected arrives separately, through _roomUpdateCallback.onRoomConnected as
            // REAL_TIME_ROOM_CONNECTED.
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
            // Besides service calls, onLeftRoom calls this method directly with the room being
            // left. AS3 therefore sees an onDisconnectedFromRoom status after every
            // REAL_TIME_ROOM_LEFT produced there.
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
            // Connected peers use the peer payload shape. Connection here is at room level; direct
            // links are reported separately by onP2PConnected and onP2PDisconnected.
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

        // Counterpart of onPeersConnected with the event name changed. _currRoom is again replaced
        // with the room passed in before serializing.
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
            // Peer-to-peer callbacks carry no room, so _currRoom is left as it was. The payload
            // holds only the event name and the participant id.
            try {
                JSONObject obj = new JSONObject();
                obj.put("event", "onP2PConnected");
                obj.put("participantId", participantId);

                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ROOM_STATUS_UPDATED, obj.toString());
            } catch (JSONException e) {
                toTrace(e.getMessage());
            }
        }

        // Mirror of onP2PConnected for a lost direct link. Nothing else in this object changes.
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

    // Receives the outcomes of create, join and leave, plus the all-connected signal, for rooms
    // built in realTime_createRoom and realTime_joinRoom. Each outcome goes out on its own event
    // type with status 0 or -1. The Task listeners in those two methods only trace.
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
                // Non-zero codes get a name for 7000, 6003 and 1. Any other value is passed
                // through as text, so 6001 would reach AS3 as "resultCode: 6001". _currRoom is not
                // touched on failure.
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
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.REAL_TIME_ROOM_CREATED, obj.toString());

                } else {
                    obj.put("status", 0);
                    // The room is serialized before it is stored. If serialization throws,
                    // _currRoom keeps whatever the status callbacks stored last, and no event is
                    // sent.
                    obj.put("room", convertRoomToJsonObject(room));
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
            // Join results use the same code-to-message mapping as onRoomCreated but go out on
            // REAL_TIME_ROOM_JOINED, so AS3 can tell a joined room from one it created.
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
                    // Stored only on success, so a failed join leaves the previously tracked room
                    // in place.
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
            // Unlike the other room callbacks, the dispatch comes after the catch.
            // REAL_TIME_ROOM_LEFT is therefore sent even when building the payload throws,
            // carrying whatever fields were added before the failure.
            JSONObject obj = new JSONObject();

            try {
                if(statusCode == 0) {
                    obj.put("status", 0);

                } else {
                    obj.put("status", -1);
                    obj.put("msg", "INTERNAL_ERROR");
                }

                // The room id is included in both outcomes. This lets AS3 match the result to its
                // own realTime_leaveRoom call or to the leave made when the app stopped.
                obj.put("roomId", roomId);

            } catch (JSONException e) {
                toTrace(e.getMessage());
            }

            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.REAL_TIME_ROOM_LEFT, obj.toString());
            // Set to true by onActivityStateChanged when a STOPPED state makes the app leave a
            // room. It is cleared here once that leave's result arrives.
            if(_isForceLeave) {
                // the forced leave has been handled, reset the flag
                _isForceLeave = false;
            }

            // Reports the old room before dropping it, which sends a ROOM_STATUS_UPDATED
            // onDisconnectedFromRoom event. That method writes its argument back into _currRoom,
            // so the clearing on the next line must stay after this call.
            _roomStatusUpdateCallback.onDisconnectedFromRoom(_currRoom);
            // With no room tracked, room_getStatus answers -1000, and sendReliableMsg,
            // showNativeWaitingRoom and realTime_leaveRoom all report "_currRoom is null".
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
            // Every non-zero code becomes INTERNAL_ERROR here, without the per-code names used for
            // create and join.
            JSONObject obj = new JSONObject();

            try {
                if(statusCode == 0) {
                    obj.put("status", 0);
                    obj.put("room", convertRoomToJsonObject(room));
                    // Stored only on success, so the room getters show the fully connected room,
                    // with every participant's connection state.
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

    // Passed to every sendReliableMessage call. It reports the delivery outcome on MESSAGE_SENT,
    // while the Task in sendReliableMsg reports only the token on MESSAGE_SENT_ID. AS3 links the
    // two through the token value.
    private RealTimeMultiplayerClient.ReliableMessageSentCallback _reliableMsgSentCallback = new RealTimeMultiplayerClient.ReliableMessageSentCallback() {
        @Override
        public void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId) {
            JSONObject obj = new JSONObject();

            try {
                // On success the token id and the recipient come back together, so AS3 knows which
                // send was delivered and to whom.
                if(statusCode == 0) {
                    obj.put("status", 0);
                    obj.put("tokenId", tokenId);
                    obj.put("recipientParticipantId", recipientParticipantId);

                } else {
                    obj.put("status", -1);

                    // 7001 and 7004 get names, and any other failure code is passed through as
                    // text such as "statusCode: 7002". The token id and recipient are added only
                    // on success.
                    if(statusCode == 7001) {
                        obj.put("msg", "REAL_TIME_MESSAGE_SEND_FAILED");

                    } else if(statusCode == 7004) {
                        obj.put("msg", "REAL_TIME_ROOM_NOT_JOINED");

                    } else {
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
            // Pushed invitations use the same event type and JSON shape as invitations picked in
            // the invitation inbox or found in the activation hint. AS3 needs one handler for all
            // three sources, and the payload has no status field.
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.INVITATION_RECEIVED, convertInvitationToJson(invitation).toString());
        }

        // Called when an invitation is removed.
        @Override
        public void onInvitationRemoved(@NonNull String invitationId) {
            // The payload is the bare invitation id, not JSON.
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.INVITATION_REMOVED, invitationId);
        }
    };

    private TurnBasedMatchUpdateCallback _turnBasedMatchUpdateCallback = new TurnBasedMatchUpdateCallback() {
        // Called when a turn based match is received.
        @Override
        public void onTurnBasedMatchReceived(@NonNull TurnBasedMatch match) {
            // The received match becomes _currMatch so the synchronous turnBasedMatch_* getters
            // answer for it at once. The event carries only its id and status 0, and AS3 reads the
            // details through those getters.
            _currMatch = match;
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.TURN_BASED_MATCH_RECEIVED, matchToJsonObject(_currMatch.getMatchId(), 0).toString());
        }

        // Called when a turn based match is removed.
        @Override
        public void onTurnBasedMatchRemoved(@NonNull String matchId) {
            // The payload is the bare match id string, not JSON.
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.TURN_BASED_MATCH_REMOVED, matchId);
        }
    };

    // Registers for activity results and lifecycle changes as soon as the extension creates this
    // object. Both listeners go through the wrapper fetched in the field initializer.
    public AirCommand() {
        _aaw.addActivityResultListener(this);
        _aaw.addActivityStateChangeListner(this);
    }

    // Branches on request code first. The waiting-room branch always returns, and the
    // select-players, invitation-inbox and matches-inbox branches return on any non-OK result.
    // Every other path, including request codes not listed here, falls through to the result-code
    // checks at the end.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        toTrace("onActivityResult: " + requestCode + " | " + resultCode);

        if(requestCode == ExConsts.RC_SETTINGS) {
            // OK and CANCELED both mean the settings window closed. Any other result code goes on
            // to the result-code checks at the end.
            if(resultCode == Activity.RESULT_CANCELED || resultCode == Activity.RESULT_OK){
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SETTING_WINDOW_DISMISSED, "");
            }
        }

        else if(requestCode == ExConsts.RC_achievements_Intent){
            // Only CANCELED produces a dismissal. Other result codes fall through to the checks at
            // the end.
            if(resultCode == Activity.RESULT_CANCELED){
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ACHIEVEMENTS_WINDOW_DISMISSED, "");
            }
        }

        else if(requestCode == ExConsts.RC_leaderboard_Intent){
            // Same rule as the achievements window: CANCELED is reported and everything else falls
            // through.
            if(resultCode == Activity.RESULT_CANCELED){
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.LEADERBOARDS_WINDOW_DISMISSED, "");
            }
        }

        else if(requestCode == ExConsts.RC_LIST_SAVED_GAMES){
            // The picker returns one of two extras: the chosen save's metadata, or a request for a
            // new save. If neither is present, nothing is sent.
            if(resultCode == Activity.RESULT_OK){
                // get the selected SnapshotMetadata
                if (data.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA")) {
                    // The chosen metadata is sent in full, so AS3 can follow up with snapshot_load
                    // using its uniqueName.
                    SnapshotMetadata snapshotMetadata = data.getParcelableExtra("com.google.android.gms.games.SNAPSHOT_METADATA");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_WINDOW_PICK, convertSnapshotMetadataToJson(snapshotMetadata).toString());
                }
                // the user asked for a new save
                else if (data.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW")) {
                    // The empty payload only signals that the picker's add button was pressed.
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_WINDOW_NEW, "");
                }
            }

            else if(resultCode == Activity.RESULT_CANCELED){
                // CANCELED is the only other outcome reported. Other result codes fall through to
                // the checks at the end.
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_WINDOW_DISMISSED, "");
            }
        }

        else if (requestCode == ExConsts.RC_WAITING_ROOM) {
            // Runs for every close of the waiting room, whether the user ended it or
            // dismissNativeWaitingRoom finished it.
            Room room = null;
            // When the closing intent carries a room, that room replaces _currRoom before anything
            // is reported. The getters then see the room's final state even when the window was
            // closed from code.
            if(data != null && data.hasExtra("room")){
                room = data.getParcelableExtra("room");
                _currRoom = room;
            }

            // Set by dismissNativeWaitingRoom just before it finishes the window. The close is
            // then reported only as a dismissal, and the early return also skips the result-code
            // checks at the end.
            if(_waitingRoomFinishedFromCode){
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.WAITING_ROOM_WINDOW_DISMISSED, "");
                return;
            }

            // OK means the waiting room finished successfully. The payload carries the room taken
            // from the intent above.
            if(resultCode == Activity.RESULT_OK){
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("status", 0);
                    obj.put("room", convertRoomToJsonObject(room));
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.WAITING_ROOM_RESULT, obj.toString());
                } catch (JSONException e) {
                    toTrace(e.getMessage());
                }

            }
            // the user left the room
            else if(resultCode == 10005){
                // Unlike the OK branch, the room is attached here only when the intent carried
                // one.
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("status", -1);
                    obj.put("msg", "RESULT_LEFT_ROOM");
                    if(room != null) obj.put("room", convertRoomToJsonObject(room));
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.WAITING_ROOM_RESULT, obj.toString());
                } catch (JSONException e) {
                    toTrace(e.getMessage());
                }
            }
            else if(resultCode == Activity.RESULT_CANCELED){
                // Cancellation follows the same optional-room rule as leaving.
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("status", -1);
                    obj.put("msg", "RESULT_CANCELED");
                    if(room != null) obj.put("room", convertRoomToJsonObject(room));
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.WAITING_ROOM_RESULT, obj.toString());
                } catch (JSONException e) {
                    toTrace(e.getMessage());
                }
            }
            // the room is invalid
            else if(resultCode == 10008){
                // No room is attached when the room is invalid.
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("status", -1);
                    obj.put("msg", "RESULT_INVALID_ROOM");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.WAITING_ROOM_RESULT, obj.toString());
                } catch (JSONException e) {
                    toTrace(e.getMessage());
                }
            }
            // Waiting-room results never reach the result-code checks below. A 10008 here
            // therefore goes out as WAITING_ROOM_RESULT rather than ACTIVITY_RESULT_CODES, and any
            // other result code sends nothing.
            return;
        }

        else if(requestCode == ExConsts.RC_SELECT_PLAYERS){
            // Both the turn-based opponent picker and the real-time invite window start with this
            // request code. Both results therefore arrive as INVITING_PLAYERS_RESULT, together
            // with the bitmask and variant saved when the window opened.
            if(resultCode == Activity.RESULT_OK){
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("status", 0);
                    // Missing extras default to 0, so a result without auto-match slots reads as
                    // min 0 and max 0.
                    obj.put("minAutoMatchPlayers", data.getIntExtra("min_automatch_players", 0));
                    obj.put("maxAutoMatchPlayers", data.getIntExtra("max_automatch_players", 0));
                    // Holds the chosen invitee player ids. A payload might read
                    // {"status":0,"minAutoMatchPlayers":1,"maxAutoMatchPlayers":1,"invitees":["a"],"bitmask":0,"variant":2},
                    // which AS3 can pass on to realTime_createRoom or turnBasedMatch_createMatch.
                    obj.put("invitees", new JSONArray(data.getStringArrayListExtra("players")));
                    obj.put("bitmask", _invitePlayersBitmask);
                    obj.put("variant", _invitePlayersVariant);
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.INVITING_PLAYERS_RESULT, obj.toString());
                } catch (JSONException e) {
                    toTrace(e.getMessage());
                }

            } else {
                // Any non-OK result, codes such as 10001 included, is reported here as a -1
                // payload whose msg holds the code.
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("status", -1);
                    if(resultCode == Activity.RESULT_CANCELED){
                        obj.put("msg", "RESULT_CANCELED");
                    } else {
                        obj.put("msg", "resultCode: " + resultCode);
                    }
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.INVITING_PLAYERS_RESULT, obj.toString());
                } catch (JSONException e) {
                    toTrace(e.getMessage());
                }
                // Returning here keeps a failed or canceled pick away from the result-code checks
                // and from the disconnect that 10001 triggers there. An OK pick goes on to those
                // checks and matches none of them.
                return;
            }
        }

        else if(requestCode == ExConsts.RC_INVITATION_INBOX){
            // An invitation picked from the inbox is dispatched exactly like a pushed one. An OK
            // result then continues to the result-code checks, where RESULT_OK matches nothing.
            if(resultCode == Activity.RESULT_OK){
                // get the invitation picked from the inbox
                Invitation invitation = data.getExtras().getParcelable("invitation");
                // No event is sent when the intent carries no invitation.
                if (invitation != null) {
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.INVITATION_RECEIVED, convertInvitationToJson(invitation).toString());
                }
            }

            else {
                // Every non-OK result, the special codes included, is reported only as a
                // dismissal, and the return keeps it from the checks at the end.
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.INVITATION_WINDOW_DISMISSED, "");
                return;
            }
        }

        else if(requestCode == ExConsts.RC_LOOK_AT_MATCHES){
            // An OK result carries either a match the user opened or an invitation the user
            // picked.
            if(resultCode == Activity.RESULT_OK){
                // get the selected match
                TurnBasedMatch match = data.getParcelableExtra("turn_based_match");
                if(match != null){
                    // The picked match becomes _currMatch so the getters work for it immediately,
                    // without a load.
                    _currMatch = match;
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.TURN_BASED_MATCH_AVAILABLE, matchToJsonObject(_currMatch.getMatchId(), 0).toString());
                }

                else {
                    // An invitation picked from the matches inbox is only traced by type. AS3
                    // receives no event for it.
                    Invitation invitation = data.getExtras().getParcelable("invitation");
                    if(invitation != null){
                        if(invitation.getInvitationType() == Invitation.INVITATION_TYPE_REAL_TIME){
                            toTrace("INVITATION_TYPE_REAL_TIME");

                        } else if(invitation.getInvitationType() == Invitation.INVITATION_TYPE_TURN_BASED){
                            toTrace("INVITATION_TYPE_TURN_BASED");

                        }
                    }
                }
            }

            else {
                // Any non-OK close is reported only as a dismissal, and the return skips the
                // result-code checks.
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.MATCHES_WINDOW_DISMISSED, "");
                return;
            }
        }

        // Reached by the branches above that do not return and by request codes not handled above.
        // Each listed result code is forwarded as its decimal string, for example "10002".
        // RESULT_OK and RESULT_CANCELED match none of them, so nothing is sent here for those.
        if(resultCode == 10004){
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ACTIVITY_RESULT_CODES, "10004");
        }

        else if(resultCode == 10001){
            // This code also drops the Games callbacks and the cached player before AS3 hears
            // about it. isInitCalled stays true, so the next RESUMED reconnects.
            toDisconnect();
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ACTIVITY_RESULT_CODES, "10001");
        }

        else if(resultCode == 10002){
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ACTIVITY_RESULT_CODES, "10002");
        }

        else if(resultCode == 10003){
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ACTIVITY_RESULT_CODES, "10003");
        }
        else if(resultCode == 10006){
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ACTIVITY_RESULT_CODES, "10006");
        }
        else if(resultCode == 10007){
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ACTIVITY_RESULT_CODES, "10007");
        }
        else if(resultCode == 10008){
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ACTIVITY_RESULT_CODES, "10008");
        }
    }

    // RESUMED reconnects, and STOPPED leaves any room and disconnects; other lifecycle states are
    // ignored. Both paths do nothing until init has run, because toConnect and toDisconnect check
    // isInitCalled.
    @Override
    public void onActivityStateChanged(AndroidActivityWrapper.ActivityState activityState) {
        switch (activityState){
            case RESUMED:
                toTrace("app RESUMED");

                // connect again when the app comes back to the foreground
                toConnect();
                // STOPPED cleared _currPlayer, so each resume after a stop fetches the player
                // again and sends CONNECT_SUCCESS again.
                break;

            case STOPPED:
                toTrace("app STOPPED");
                // A room is left only when one is tracked. The result of the leave arrives later
                // through onLeftRoom as REAL_TIME_ROOM_LEFT.
                if(_currRoom != null) {
                    // Uses the config stored by the last join or create call, which is the one
                    // that produced the current room.
                    getRealTimeClient().leave(_joinedRoomConfig, _currRoom.getRoomId());
                    // Set right after leave() is requested. onLeftRoom clears it when the result
                    // arrives.
                    _isForceLeave = true;
                }
                // Runs whether or not a room was left: it unregisters the callbacks and clears the
                // cached player.
                toDisconnect();
                break;

            default:
                break;

        }
    }

    // Required by StateChangeCallback. Configuration changes need no handling here.
    @Override
    public void onConfigurationChanged(Configuration configuration) {
    }


    // Each getter below builds its client on demand from _activity and the account held by the
    // sign-in extension. No client is kept in a field, so a newly signed-in account or a new
    // activity is used by the very next call.
    private GamesClient getGamesClient() {
        return Games.getGamesClient(_activity, com.myflashlabs.googlesignin.MyExtension.GOOGLE_ACCOUNT);
    }

    private GamesMetadataClient getGamesMetadataClient(){
        return Games.getGamesMetadataClient(_activity, com.myflashlabs.googlesignin.MyExtension.GOOGLE_ACCOUNT);
    }

    private NotificationsClient getNotificationsClient(){
        return Games.getNotificationsClient(_activity, com.myflashlabs.googlesignin.MyExtension.GOOGLE_ACCOUNT);
    }

    private PlayersClient getPlayersClient() {
        return Games.getPlayersClient(_activity, com.myflashlabs.googlesignin.MyExtension.GOOGLE_ACCOUNT);
    }

    private PlayerStatsClient getPlayerStatsClient(){
        return Games.getPlayerStatsClient(_activity, com.myflashlabs.googlesignin.MyExtension.GOOGLE_ACCOUNT);
    }

    private TurnBasedMultiplayerClient getTurnBasedClient(){
        return Games.getTurnBasedMultiplayerClient(_activity, com.myflashlabs.googlesignin.MyExtension.GOOGLE_ACCOUNT);
    }

    private InvitationsClient getInvitationsClient(){
        return Games.getInvitationsClient(_activity, com.myflashlabs.googlesignin.MyExtension.GOOGLE_ACCOUNT);
    }

    private EventsClient getEventsClient(){
        return Games.getEventsClient(_activity, com.myflashlabs.googlesignin.MyExtension.GOOGLE_ACCOUNT);
    }

    private RealTimeMultiplayerClient getRealTimeClient(){
        return Games.getRealTimeMultiplayerClient(_activity, com.myflashlabs.googlesignin.MyExtension.GOOGLE_ACCOUNT);
    }

    private SnapshotsClient getSnapshotsClient(){
        return Games.getSnapshotsClient(_activity, com.myflashlabs.googlesignin.MyExtension.GOOGLE_ACCOUNT);
    }

    private LeaderboardsClient getLeaderboardsClient(){
        return Games.getLeaderboardsClient(_activity, com.myflashlabs.googlesignin.MyExtension.GOOGLE_ACCOUNT);
    }

    private AchievementsClient getAchievementsClient(){
        return Games.getAchievementsClient(_activity, com.myflashlabs.googlesignin.MyExtension.GOOGLE_ACCOUNT);
    }

    // Registered as the message listener by both realTime_createRoom and realTime_joinRoom, so
    // messages from either kind of room arrive here.
    @Override
    public void onRealTimeMessageReceived(RealTimeMessage $message) {
        try {
            JSONObject obj = new JSONObject();
            // Decoded as UTF-8 to match the getBytes("UTF-8") in both send methods, so text
            // round-trips unchanged. Every Java platform must support UTF-8, so the encoding
            // exception is not expected here.
            obj.put("messageData", new String($message.getMessageData(), "UTF-8"));
            obj.put("senderParticipantId", $message.getSenderParticipantId());
            // isReliable lets AS3 tell which send path the peer used.
            obj.put("isReliable", $message.isReliable());
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.MESSAGE_RECEIVED, obj.toString());
        } catch (JSONException | UnsupportedEncodingException e) {
            toTrace(e.getMessage());
        }
    }

    // Shows a blocking notice only when both checks on the shared extension return false.
    // Otherwise it does nothing, and neither dialog flag changes.
    private void showTestVersionDialog() {
        if(!com.zalvolio.dependency.overrideAir.MyExtension.hasAnyDemoAne() && !com.zalvolio.dependency.overrideAir.MyExtension.isAneRegistered(ExConsts.ANE_NAME)){
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);
            dialogBuilder.setTitle("DEMO ANE!");
            dialogBuilder.setMessage("The library '" + ExConsts.ANE_NAME + "' is not registered!");

            // The dialog is not cancelable, so the OK button is the only way to close it and the
            // only path that sets isDialogClicked.
            dialogBuilder.setCancelable(false);

            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    isDialogClicked = true;
                }
            });

            AlertDialog myAlert = dialogBuilder.create();
            myAlert.show();

            // Set right after show(), before the user reacts.
            isDialogCalled = true;
        }
    }

    // Returns null for every command that answers through events. Only the synchronous getters and
    // leaderboards_loadMoreScores set a result.
    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        FREObject result = null;
        // The command name must equal an enum constant exactly, case included. commands.valueOf
        // throws IllegalArgumentException for any other string, and that exception propagates out
        // of call().
        String command = Conversions.AirToJava_String(args[0]);
        // Refreshed before dispatch, so the handlers and the listeners they create use the
        // activity AIR is currently running in.
        _activity = context.getActivity();

        toTrace("command = " + command);

        switch (commands.valueOf(command)) {

            case isTestVersion:
                showTestVersionDialog();
                break;
            case init:
                // Set before toConnect, because toConnect returns early while the flag is false.
                isInitCalled = true;
                toConnect();
                break;
            case dismiss:
                // Disconnect runs while the flag is still true, and the flag is cleared
                // afterwards. Swapping the two lines would make toDisconnect skip unregistering
                // the callbacks.
                toDisconnect();
                isInitCalled = false;
                break;
            case loadImgFromUri:
                // Rebuilds a URI from the scheme, authority and path that AIR passes in args[3] to
                // args[5]. These are the same three parts convertUriToJson emits, so a URI
                // received in any payload can be sent back for loading.
                Uri imgUri = (new Uri.Builder())
                        .scheme(Conversions.AirToJava_String(args[3]))
                        .authority(Conversions.AirToJava_String(args[4]))
                        .path(Conversions.AirToJava_String(args[5]))
                        .build();
                // args[1] and args[2] become the ImageLoader's destination and key.
                loadImg(imgUri, Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
                break;

            //Games
            case Games_getAppId:
                Games_getAppId();
                break;
            case Games_getCurrentAccountName:
                Games_getCurrentAccountName();
                break;
            case Games_getSettingsIntent:
                Games_getSettingsIntent();
                break;
            case Games_setGravityForPopups:
                // 1 selects CENTER, 2 selects BOTTOM, and any other value selects TOP.
                Games_setGravityForPopups(Conversions.AirToJava_Integer(args[1]));
                break;

            //GamesMetadata
            case GamesMetadata_getCurrentGame:
                GamesMetadata_getCurrentGame();
                break;

            // Notifications
            case notification_clear:
                notification_clear(Conversions.AirToJava_Integer(args[1]));
                break;
            case notification_clearAll:
                notification_clearAll();
                break;

            //Achievements
            case achievements_showNativeWindow:
                achievements_showNativeWindow();
                break;
            case achievements_load:
                achievements_load(Conversions.AirToJava_Boolean(args[1]));
                break;
            case achievements_increment:
                // The immediate flag is AIR's last argument (args[3]) but the handler's first
                // parameter. reveal and unlock take their flag from args[2].
                achievements_increment(Conversions.AirToJava_Boolean(args[3]), Conversions.AirToJava_String(args[1]), Conversions.AirToJava_Integer(args[2]));
                break;
            case achievements_reveal:
                achievements_reveal(Conversions.AirToJava_Boolean(args[2]), Conversions.AirToJava_String(args[1]));
                break;
            case achievements_setSteps:
                achievements_setSteps(Conversions.AirToJava_Boolean(args[3]), Conversions.AirToJava_String(args[1]), Conversions.AirToJava_Integer(args[2]));
                break;
            case achievements_unlock:
                achievements_unlock(Conversions.AirToJava_Boolean(args[2]), Conversions.AirToJava_String(args[1]));
                break;

            //Leaderboards
            case leaderboards_showNativeWindow:
                leaderboards_showNativeWindow(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_Integer(args[2]), Conversions.AirToJava_Integer(args[3]));
                break;
            case leaderboards_showNativeWindowAll:
                leaderboards_showNativeWindowAll();
                break;
            case leaderboards_submitScore:
                // AIR's order is leaderboard id, raw score, score tag, then the immediate flag;
                // the handler takes the flag first.
                leaderboards_submitScore(Conversions.AirToJava_Boolean(args[4]), Conversions.AirToJava_String(args[1]), Conversions.AirToJava_Integer(args[2]), Conversions.AirToJava_String(args[3]));
                break;
            case leaderboards_loadCurrentPlayerScore:
                leaderboards_loadCurrentPlayerScore(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_Integer(args[2]), Conversions.AirToJava_Integer(args[3]));
                break;
            case leaderboards_loadMetadata:
                leaderboards_loadMetadata(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_Boolean(args[2]));
                break;
            case leaderboards_loadPlayerCenteredScores:
                leaderboards_loadPlayerCenteredScores(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_Integer(args[2]), Conversions.AirToJava_Integer(args[3]), Conversions.AirToJava_Integer(args[4]), Conversions.AirToJava_Boolean(args[5]));
                break;
            case leaderboards_loadMoreScores:
                // Requires an earlier top or player-centered load: that load sets scoreLoadCount,
                // and its success sets scoresBuffer. The synchronous true or false tells AS3
                // whether a LEADERBOARDS_LOAD_SCORES_RESULT event will follow.
                if (scoreLoadCount > -1 && scoresBuffer != null) {
                    result = Conversions.JavaToAir_Boolean(true);
                    leaderboards_loadMoreScores(Conversions.AirToJava_Integer(args[1]));
                } else {
                    result = Conversions.JavaToAir_Boolean(false);
                }
                break;
            case leaderboards_loadTopScores:
                leaderboards_loadTopScores(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_Integer(args[2]), Conversions.AirToJava_Integer(args[3]), Conversions.AirToJava_Integer(args[4]), Conversions.AirToJava_Boolean(args[5]));
                break;

            //Snapshots
            case snapshot_showNativeWindow:
                snapshot_showNativeWindow(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_Boolean(args[2]), Conversions.AirToJava_Boolean(args[3]), Conversions.AirToJava_Integer(args[4]));
                break;
            case snapshot_save:
                // AS3 signals "no cover image" by passing a bitmap narrower than 2 pixels, such as
                // a 1x1 placeholder. The resulting null makes snapshot_save skip setCoverImage.
                Bitmap coverImgSave = Conversions.AirToJava_Bitmap(args[4]);
                if (coverImgSave.getWidth() < 2) {
                    coverImgSave = null;
                }
                // Progress and played time arrive as AS3 Numbers and are truncated to long, so
                // 1500.7 becomes 1500. A value of -1 keeps the stored value, because snapshot_save
                // sets only values above -1.
                snapshot_save(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]), coverImgSave, Conversions.AirToJava_String(args[3]), (long)Conversions.AirToJava_Double(args[5]), (long)Conversions.AirToJava_Double(args[6]), Conversions.AirToJava_Integer(args[7]));
                break;
            case snapshot_load:
                snapshot_load(Conversions.AirToJava_String(args[1]));
                break;
            case snapshot_getList:
                snapshot_getList(Conversions.AirToJava_Boolean(args[1]));
                break;
            case snapshot_resolveConflict:
                snapshot_resolveConflict(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
                break;
            case snapshot_delete:
                snapshot_delete(Conversions.AirToJava_String(args[1]));
                break;
            case snapshot_maxCoverImageSize:
                snapshot_maxCoverImageSize();
                break;
            case snapshot_maxDataSize:
                snapshot_maxDataSize();
                break;

            //RealTime Multiplayer
            case realTime_createRoom:
                // AIR's order is min and max auto-match players, exclusive bitmask, variant, then
                // invitee ids.
                realTime_createRoom(Conversions.AirToJava_Integer(args[1]), Conversions.AirToJava_Integer(args[2]), Conversions.AirToJava_Integer(args[3]), Conversions.AirToJava_Integer(args[4]), Conversions.AirToJava_Array_Type_String(args[5]));
                break;
            case realTime_joinRoom:
                realTime_joinRoom(Conversions.AirToJava_String(args[1]));
                break;
            case showNativeWaitingRoom:
                showNativeWaitingRoom(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_Integer(args[2]));
                break;
            case dismissNativeWaitingRoom:
                // The flag must be set before finishActivity so that the onActivityResult
                // triggered by the close reports only WAITING_ROOM_WINDOW_DISMISSED.
                _waitingRoomFinishedFromCode = true;
                // Closes the activity started with RC_WAITING_ROOM. If none is open, no result
                // arrives, and the flag stays set until showNativeWaitingRoom resets it.
                _activity.finishActivity(ExConsts.RC_WAITING_ROOM);
                break;
            case room_getStatus:
                // Only one room is tracked, so an id for any other room, or any id while there is
                // no room, cannot be answered. -1000 is also the failure value of
                // room_getParticipantStatus, which lets AIR tell a failure from a real status.
                if(_currRoom != null && Conversions.AirToJava_String(args[1]).equals(_currRoom.getRoomId()))
                {
                    result = Conversions.JavaToAir_Integer(_currRoom.getStatus());
                }else {
                    // if we are on the wrong room return a value of -1000
                    result = Conversions.JavaToAir_Integer(-1000);
                }
                break;
            case room_getParticipantId:
                // Maps a player id to that player's participant id in the tracked room.
                result = Conversions.JavaToAir_String(room_getParticipantId(Conversions.AirToJava_String(args[1])));
                break;
            case room_getParticipant:
                result = Conversions.JavaToAir_String(room_getParticipant(Conversions.AirToJava_String(args[1])));
                break;
            case room_getParticipantStatus:
                // -1000 signals a failed lookup, the same value room_getStatus uses for a wrong or
                // missing room.
                result = Conversions.JavaToAir_Integer(room_getParticipantStatus(Conversions.AirToJava_String(args[1])));
                break;
            case room_getParticipantResult:
                result = Conversions.JavaToAir_String(room_getParticipantResult(Conversions.AirToJava_String(args[1])));
                break;
            case room_isParticipantConnectedToRoom:
                result = Conversions.JavaToAir_Boolean(room_isParticipantConnectedToRoom(Conversions.AirToJava_String(args[1])));
                break;
            case realTime_leaveRoom:
                // Leaves by the id AIR passes. The outcome arrives as REAL_TIME_ROOM_LEFT, from
                // onLeftRoom or from the failure path.
                realTime_leaveRoom(Conversions.AirToJava_String(args[1]));
                break;
            case showNativeWindowInvitePlayers:
                // Automatch is always offered in the invite window. args[3] and args[4] are saved
                // as the bitmask and variant only once the window opens.
                showNativeWindowInvitePlayers(Conversions.AirToJava_Integer(args[1]), Conversions.AirToJava_Integer(args[2]), true, Conversions.AirToJava_Integer(args[3]), Conversions.AirToJava_Integer(args[4]));
                break;
            case realTime_declineInvitation:
                realTime_declineInvitation(Conversions.AirToJava_String(args[1]));
                break;
            case realTime_dismissInvitation:
                realTime_dismissInvitation(Conversions.AirToJava_String(args[1]));
                break;
            case realTime_sendReliableMsg:
                sendReliableMsg(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]), Conversions.AirToJava_String(args[3]));
                break;
            case realTime_sendUnreliableMsg:
                // An empty recipient array sends to every other participant.
                sendUnreliableMsg(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]), Conversions.AirToJava_Array_Type_String(args[3]));
                break;

            //Invitations
            case invitations_showNativeWindow:
                invitations_showNativeWindow();
                break;
            case invitations_load:
                invitations_load(Conversions.AirToJava_Integer(args[1]));
                break;

            //Players
            case player_get:
                // Returns the player cached by toConnect as a JSON string, without a network call.
                result = Conversions.JavaToAir_String(convertPlayerToJson(_currPlayer).toString());
                break;
            case player_loadRecentlyPlayedWithPlayers:
                player_loadRecentlyPlayedWithPlayers(Conversions.AirToJava_Integer(args[1]), Conversions.AirToJava_Boolean(args[2]));
                break;
            case player_loadMoreRecentlyPlayedWithPlayers:
                player_loadMoreRecentlyPlayedWithPlayers(Conversions.AirToJava_Integer(args[1]));
                break;

            //PlayerStats
            case playerStats_load:
                playerStats_load(Conversions.AirToJava_Boolean(args[1]));
                break;

            // Turnbased Multiplayer
            case turnBasedMatch_canRematch:
                // The turnBasedMatch_* queries answer synchronously through verifyMatch, so they
                // work only for _currMatch or for a match kept by the last loadMatchesByStatus.
                result = Conversions.JavaToAir_Boolean(turnBasedMatch_canRematch(Conversions.AirToJava_String(args[1])));
                break;
            case turnBasedMatch_getParticipant:
                result = Conversions.JavaToAir_String(turnBasedMatch_getParticipant(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2])));
                break;
            case turnBasedMatch_getParticipantId:
                result = Conversions.JavaToAir_String(turnBasedMatch_getParticipantId(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2])));
                break;
            case turnBasedMatch_getParticipantIds:
                result = Conversions.JavaToAir_Array_Type_String(turnBasedMatch_getParticipantIds(Conversions.AirToJava_String(args[1])));
                break;
            case turnBasedMatch_getParticipantStatus:
                result = Conversions.JavaToAir_Integer(turnBasedMatch_getParticipantStatus(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2])));
                break;
            case turnBasedMatch_availableAutoMatchSlots:
                result = Conversions.JavaToAir_Integer(turnBasedMatch_availableAutoMatchSlots(Conversions.AirToJava_String(args[1])));
                break;
            case turnBasedMatch_creationTimestamp:
                result = Conversions.JavaToAir_Long(turnBasedMatch_creationTimestamp(Conversions.AirToJava_String(args[1])));
                break;
            case turnBasedMatch_creatorId:
                result = Conversions.JavaToAir_String(turnBasedMatch_creatorId(Conversions.AirToJava_String(args[1])));
                break;
            case turnBasedMatch_data:
                result = Conversions.JavaToAir_String(turnBasedMatch_data(Conversions.AirToJava_String(args[1])));
                break;
            case turnBasedMatch_description:
                result = Conversions.JavaToAir_String(turnBasedMatch_description(Conversions.AirToJava_String(args[1])));
                break;
            case turnBasedMatch_descriptionParticipant:
                result = Conversions.JavaToAir_String(turnBasedMatch_descriptionParticipant(Conversions.AirToJava_String(args[1])));
                break;
            case turnBasedMatch_descriptionParticipantId:
                result = Conversions.JavaToAir_String(turnBasedMatch_descriptionParticipantId(Conversions.AirToJava_String(args[1])));
                break;
            case turnBasedMatch_lastUpdatedTimestamp:
                result = Conversions.JavaToAir_Long(turnBasedMatch_lastUpdatedTimestamp(Conversions.AirToJava_String(args[1])));
                break;
            case turnBasedMatch_lastUpdaterId:
                result = Conversions.JavaToAir_String(turnBasedMatch_lastUpdaterId(Conversions.AirToJava_String(args[1])));
                break;
            case turnBasedMatch_matchNumber:
                result = Conversions.JavaToAir_Integer(turnBasedMatch_matchNumber(Conversions.AirToJava_String(args[1])));
                break;
            case turnBasedMatch_pendingParticipantId:
                result = Conversions.JavaToAir_String(turnBasedMatch_pendingParticipantId(Conversions.AirToJava_String(args[1])));
                break;
            case turnBasedMatch_previousMatchData:
                result = Conversions.JavaToAir_String(turnBasedMatch_previousMatchData(Conversions.AirToJava_String(args[1])));
                break;
            case turnBasedMatch_rematchId:
                result = Conversions.JavaToAir_String(turnBasedMatch_rematchId(Conversions.AirToJava_String(args[1])));
                break;
            case turnBasedMatch_status:
                result = Conversions.JavaToAir_Integer(turnBasedMatch_status(Conversions.AirToJava_String(args[1])));
                break;
            case turnBasedMatch_turnStatus:
                result = Conversions.JavaToAir_Integer(turnBasedMatch_turnStatus(Conversions.AirToJava_String(args[1])));
                break;
            case turnBasedMatch_variant:
                result = Conversions.JavaToAir_Integer(turnBasedMatch_variant(Conversions.AirToJava_String(args[1])));
                break;
            case turnBasedMatch_version:
                result = Conversions.JavaToAir_Integer(turnBasedMatch_version(Conversions.AirToJava_String(args[1])));
                break;
            case turnBasedMatch_isLocallyModified:
                result = Conversions.JavaToAir_Boolean(turnBasedMatch_isLocallyModified(Conversions.AirToJava_String(args[1])));
                break;
            case showNativeWindowSelectOpponents:
                // Same automatch rule as the invite window. The picker's result comes back as
                // INVITING_PLAYERS_RESULT.
                showNativeWindowSelectOpponents(Conversions.AirToJava_Integer(args[1]), Conversions.AirToJava_Integer(args[2]), true, Conversions.AirToJava_Integer(args[3]), Conversions.AirToJava_Integer(args[4]));
                break;
            case turnBasedMatch_acceptInvitation:
                turnBasedMatch_acceptInvitation(Conversions.AirToJava_String(args[1]));
                break;
            case turnBasedMatch_createMatch:
                // Same argument order as realTime_createRoom: min and max auto-match players,
                // bitmask, variant, invitee ids.
                turnBasedMatch_createMatch(Conversions.AirToJava_Integer(args[1]), Conversions.AirToJava_Integer(args[2]), Conversions.AirToJava_Integer(args[3]), Conversions.AirToJava_Integer(args[4]), Conversions.AirToJava_Array_Type_String(args[5]));
                break;
            case turnBasedMatch_maxMatchDataSize:
                turnBasedMatch_maxMatchDataSize();
                break;
            case turnBasedMatch_declineInvitation:
                turnBasedMatch_declineInvitation(Conversions.AirToJava_String(args[1]));
                break;
            case turnBasedMatch_dismissInvitation:
                turnBasedMatch_dismissInvitation(Conversions.AirToJava_String(args[1]));
                break;
            case turnBasedMatch_dismissMatch:
                turnBasedMatch_dismissMatch(Conversions.AirToJava_String(args[1]));
                break;
            case turnBasedMatch_cancelMatch:
                turnBasedMatch_cancelMatch(Conversions.AirToJava_String(args[1]));
                break;
            case turnBasedMatch_finishMatch:
                turnBasedMatch_finishMatch(Conversions.AirToJava_String(args[1]));
                break;
            case turnBasedMatch_finishMatchWithData:
                // args[2] is the final match data as text, and args[3] is a JSON array of
                // participant results.
                turnBasedMatch_finishMatchWithData(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]), Conversions.AirToJava_String(args[3]));
                break;
            case turnBasedMatch_leaveMatchWithNullParticipant:
                turnBasedMatch_leaveMatchWithNullParticipant(Conversions.AirToJava_String(args[1]));
                break;
            case turnBasedMatch_leaveMatchWithEmptyParticipant:
                turnBasedMatch_leaveMatchWithEmptyParticipant(Conversions.AirToJava_String(args[1]));
                break;
            case turnBasedMatch_leaveMatchWithParticipant:
                turnBasedMatch_leaveMatchWithParticipant(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
                break;
            case turnBasedMatch_showNativeWindowInbox:
                turnBasedMatch_showNativeWindowInbox();
                break;
            case turnBasedMatch_loadMatch:
                turnBasedMatch_loadMatch(Conversions.AirToJava_String(args[1]));
                break;
            case turnBasedMatch_loadMatchesByStatus:
                // args[1] is the invitation sort order, and args[2] is the list of turn statuses
                // to load.
                turnBasedMatch_loadMatchesByStatus(Conversions.AirToJava_Integer(args[1]), Conversions.AirToJava_Array_Type_Integer(args[2]));
                break;
            case turnBasedMatch_rematch:
                turnBasedMatch_rematch(Conversions.AirToJava_String(args[1]));
                break;
            case turnBasedMatch_takeTurn:
                // AIR's order is match id, match data text, JSON results array, then the next
                // participant id.
                turnBasedMatch_takeTurn(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]), Conversions.AirToJava_String(args[3]), Conversions.AirToJava_String(args[4]));
                break;

            //Events
            case events_increment:
                events_increment(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_Integer(args[2]));
                break;
            case events_load:
                events_load(Conversions.AirToJava_Boolean(args[1]));
                break;
            case events_loadByIds:
                events_loadByIds(Conversions.AirToJava_Boolean(args[1]), Conversions.AirToJava_Array_Type_String(args[2]));
                break;

        }
        // Stays null for event-driven commands, and AIR receives that null as the return value.
        return result;
    }

    // An IllegalStateException from the room lookup is traced and answered as false, so AIR gets a
    // boolean instead of an exception.
    private Boolean room_isParticipantConnectedToRoom(String $participantId)
    {
        Participant p;
        try {
            p = _currRoom.getParticipant($participantId);
        }catch (IllegalStateException err){
            toTrace(err.getMessage());
            return false;
        }
        return p.isConnectedToRoom();
    }

    // A failed lookup yields "". Otherwise the participant's result, placing and id are returned
    // as a JSON string.
    private String room_getParticipantResult(String $participantId)
    {
        Participant p;
        try {
            p = _currRoom.getParticipant($participantId);
        }catch (IllegalStateException err){
            toTrace(err.getMessage());
            return "";
        }
        ParticipantResult result = p.getResult();
        return convertParticipantResultToJson(result).toString();
    }

    // Copies the result, placing and participant id into one object for the room participant
    // getter.
    private JSONObject convertParticipantResultToJson(ParticipantResult $result) {
        JSONObject o = new JSONObject();
        try {
            o.put("result", $result.getResult());
            o.put("placing", $result.getPlacing());
            o.put("participantId", $result.getParticipantId());
        } catch (JSONException e) {
            toTrace(e.getMessage());
        }
        return o;
    }

    // Returns -1000 on a failed lookup, matching room_getStatus's failure value, so AS3 can tell
    // failures apart from real statuses.
    private int room_getParticipantStatus(String $participantId)
    {
        int participantStatus;
        try {
            participantStatus = _currRoom.getParticipantStatus($participantId);
        }catch (IllegalStateException err){
            toTrace(err.getMessage());
            participantStatus = -1000;
        }
        return participantStatus;
    }

    // Returns the participant as a JSON string built by convertParticipantToJson, or "" when the
    // lookup throws IllegalStateException.
    private String room_getParticipant(String $participantId)
    {
        Participant p;
        try {
            p = _currRoom.getParticipant($participantId);
        }catch (IllegalStateException err){
            toTrace(err.getMessage());
            return "";
        }

        return convertParticipantToJson(p).toString();
    }

    // A missing mapping becomes "", so the FREObject conversion receives a string rather than
    // null.
    private String room_getParticipantId(String $playerId)
    {
        String p = _currRoom.getParticipantId($playerId);
        return p == null ? "" : p;
    }

    // Shares NOTIFICATION_CLEAR_RESULT with notification_clear, so AS3 cannot tell the two apart
    // while both are pending. The failure payload carries the exception message.
    private void notification_clearAll() {
        getNotificationsClient().clearAll()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        JSONObject obj = new JSONObject();

                        try {
                            obj.put("status", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.NOTIFICATION_CLEAR_RESULT, obj.toString());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        JSONObject obj = new JSONObject();

                        try {
                            obj.put("status", -1);
                            obj.put("msg", e.getMessage());
                        } catch (JSONException ee) {
                            ee.printStackTrace();
                        }

                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.NOTIFICATION_CLEAR_RESULT, obj.toString());
                    }
                });
    }

    // Passes the AS3 integer straight through as the notification types argument. Results use the
    // same event and payload shape as notification_clearAll.
    private void notification_clear(Integer $notificationType) {
        getNotificationsClient().clear($notificationType)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        JSONObject obj = new JSONObject();

                        try {
                            obj.put("status", 0);
                        } catch (JSONException e) {
                            toTrace(e.getMessage());
                        }

                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.NOTIFICATION_CLEAR_RESULT, obj.toString());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        JSONObject obj = new JSONObject();

                        try {
                            obj.put("status", -1);
                            obj.put("msg", e.getMessage());
                        } catch (JSONException ee) {
                            toTrace(ee.getMessage());
                        }

                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.NOTIFICATION_CLEAR_RESULT, obj.toString());
                    }
                });
    }

    // A successful Task can still yield no game. That case is reported with status -1 and a fixed
    // message, the same shape as a failed Task.
    private void GamesMetadata_getCurrentGame() {
        getGamesMetadataClient().getCurrentGame()
                .addOnSuccessListener(new OnSuccessListener<Game>() {
                    @Override
                    public void onSuccess(Game game) {
                        JSONObject obj = new JSONObject();

                        if (game != null) {
                            try {
                                obj.put("status", 0);
                                obj.put("gameMetadata", convertGameMetadataToJson(game));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.GAME_METADATA_RESULT, obj.toString());
                        } else {
                            try {
                                obj.put("status", -1);
                                obj.put("msg", "GameMetadata is not available locally");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.GAME_METADATA_RESULT, obj.toString());
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        JSONObject obj = new JSONObject();

                        try {
                            obj.put("status", -1);
                            obj.put("msg", e.getMessage());
                        } catch (JSONException ee) {
                            ee.printStackTrace();
                        }

                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.GAME_METADATA_RESULT, obj.toString());
                    }
                });
    }

    // Non-optional fields are put without checks, while image URIs and categories are added only
    // when present, each URI as an authority, path and scheme object. The same converter fills the
    // game entry of invitations and snapshot metadata.
    private JSONObject convertGameMetadataToJson(Game $game) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("snapshotsEnabled", $game.areSnapshotsEnabled());
            obj.put("achievementTotalCount", $game.getAchievementTotalCount());
            obj.put("applicationId", $game.getApplicationId());
            obj.put("description", $game.getDescription());
            obj.put("developerName", $game.getDeveloperName());
            obj.put("displayName", $game.getDisplayName());
            if ($game.getFeaturedImageUri() != null)
                obj.put("featuredImageUri", convertUriToJson($game.getFeaturedImageUri()));
            if ($game.getHiResImageUri() != null)
                obj.put("hiResImageUri", convertUriToJson($game.getHiResImageUri()));
            if ($game.getIconImageUri() != null)
                obj.put("iconImageUri", convertUriToJson($game.getIconImageUri()));
            obj.put("leaderboardCount", $game.getLeaderboardCount());
            if ($game.getPrimaryCategory() != null)
                obj.put("primaryCategory", $game.getPrimaryCategory());
            if ($game.getSecondaryCategory() != null)
                obj.put("secondaryCategory", $game.getSecondaryCategory());
            obj.put("themeColor", $game.getThemeColor());

            obj.put("hasGamepadSupport", $game.hasGamepadSupport());
            obj.put("isRealTimeMultiplayerEnabled", $game.isRealTimeMultiplayerEnabled());
            obj.put("isTurnBasedMultiplayerEnabled", $game.isTurnBasedMultiplayerEnabled());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    // forceReload is passed through to the client, and the stats are copied field by field into
    // "stats".
    private void playerStats_load(Boolean $forceReload) {
        getPlayerStatsClient().loadPlayerStats($forceReload)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<PlayerStats>>() {
                    @Override
                    public void onSuccess(AnnotatedData<PlayerStats> playerStatsAnnotatedData) {
                        JSONObject obj = new JSONObject();

                        try {
                            obj.put("status", 0);
                            obj.put("stats", convertPlayerStatsToJson(playerStatsAnnotatedData.get()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.PLAYER_STATS_RESULT, obj.toString());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        JSONObject obj = new JSONObject();

                        try {
                            obj.put("status", -1);
                            obj.put("msg", e.getMessage());
                        } catch (JSONException ee) {
                            ee.printStackTrace();
                        }

                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.PLAYER_STATS_RESULT, obj.toString());
                    }
                });
    }

    // Values are copied exactly as the service returns them, with no unit conversion or rounding.
    private JSONObject convertPlayerStatsToJson(PlayerStats $playerStats) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("averageSessionLength", $playerStats.getAverageSessionLength());
            obj.put("churnProbability", $playerStats.getChurnProbability());
            obj.put("daysSinceLastPlayed", $playerStats.getDaysSinceLastPlayed());
            obj.put("highSpenderProbability", $playerStats.getHighSpenderProbability());
            obj.put("numberOfPurchases", $playerStats.getNumberOfPurchases());
            obj.put("numberOfSessions", $playerStats.getNumberOfSessions());
            obj.put("sessionPercentile", $playerStats.getSessionPercentile());
            obj.put("spendPercentile", $playerStats.getSpendPercentile());
            obj.put("spendProbability", $playerStats.getSpendProbability());
            obj.put("totalSpendNext28Days", $playerStats.getTotalSpendNext28Days());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    // Unlike most handlers, the payload is a bare JSON array with no status. On failure an empty
    // array is sent and the reason is only traced, so AS3 sees a failure and an empty page the
    // same way.
    private void player_loadMoreRecentlyPlayedWithPlayers(Integer $pageSize) {
        getPlayersClient().loadMoreRecentlyPlayedWithPlayers($pageSize)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<PlayerBuffer>>() {
                    @Override
                    public void onSuccess(AnnotatedData<PlayerBuffer> playerBufferAnnotatedData) {
                        PlayerBuffer buffer = playerBufferAnnotatedData.get();
                        Iterator<Player> playerIterator = buffer.iterator();
                        JSONArray arr = new JSONArray();
                        Player player;
                        while (playerIterator.hasNext()) {
                            player = playerIterator.next();
                            arr.put(convertPlayerToJson(player));
                        }

                        // The payload string is built before the buffer is released, because
                        // buffer entries are valid only until release.
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.MORE_RECENT_PLAYED_WITH_PLAYERS, arr.toString());

                        // release the buffer if above is successful
                        buffer.release();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Mirrors the failure path of the initial load: the reason is traced and
                        // an empty array is sent.
                        toTrace("player_loadMoreRecentlyPlayedWithPlayers: " + e.getMessage());
                        JSONArray arr = new JSONArray();
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.MORE_RECENT_PLAYED_WITH_PLAYERS, arr.toString());
                    }
                });
    }

    // Loads the first page of recently-played-with players, and
    // player_loadMoreRecentlyPlayedWithPlayers continues it. The two use different event types, so
    // AS3 can tell a first page from a later one.
    private void player_loadRecentlyPlayedWithPlayers(Integer $pageSize, Boolean $forceReload) {
        getPlayersClient().loadRecentlyPlayedWithPlayers($pageSize, $forceReload)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<PlayerBuffer>>() {
                    @Override
                    public void onSuccess(AnnotatedData<PlayerBuffer> playerBufferAnnotatedData) {
                        PlayerBuffer buffer = playerBufferAnnotatedData.get();
                        Iterator<Player> playerIterator = buffer.iterator();
                        JSONArray arr = new JSONArray();
                        Player player;
                        while (playerIterator.hasNext()) {
                            player = playerIterator.next();
                            arr.put(convertPlayerToJson(player));
                        }

                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.RECENT_PLAYED_WITH_PLAYERS, arr.toString());

                        // release the buffer if above is successful
                        buffer.release();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        toTrace("player_loadRecentlyPlayedWithPlayers: " + e.getMessage());
                        JSONArray arr = new JSONArray();
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.RECENT_PLAYED_WITH_PLAYERS, arr.toString());
                    }
                });
    }

    // Needs init first and an account from the sign-in extension. With an account, it registers
    // the invitation and turn-based callbacks on every call, and fetches the player only when none
    // is cached.
    private void toConnect() {
        if (isInitCalled) {
            // Without an account, CONNECT_FAILURE carries a plain sentence, not JSON.
            if (com.myflashlabs.googlesignin.MyExtension.GOOGLE_ACCOUNT == null) {
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.CONNECT_FAILURE,
                        "GOOGLE_ACCOUNT is missing, use GoogleSignIn ANE and login the user first");
            } else {
                // Registered before the player fetch, so pushed invitations and matches can arrive
                // while the fetch is pending, or even if it fails.
                getInvitationsClient().registerInvitationCallback(_invitationCallback);
                getTurnBasedClient().registerTurnBasedMatchUpdateCallback(_turnBasedMatchUpdateCallback);

                // Because the fetch is skipped when a player is cached, a RESUMED without a prior
                // STOPPED sends no second CONNECT_SUCCESS.
                if (_currPlayer == null) {
                    getPlayersClient().getCurrentPlayer()
                            .addOnSuccessListener(new OnSuccessListener<Player>() {
                                @Override
                                public void onSuccess(Player player) {
                                    // Cached before CONNECT_SUCCESS is sent, so player_get already
                                    // works when AS3 handles that event.
                                    _currPlayer = player;

                                    /*
                                     * set a popup gravity: the edge of the screen popups are biased towards,
                                     * centered horizontally.
                                     * */
                                    getGamesClient().setGravityForPopups(_gravity | Gravity.CENTER_HORIZONTAL);

                                    /*
                                     * set the view the popups are anchored to.
                                     * */
                                    getGamesClient().setViewForPopups(_activity.getWindow().getDecorView());

                                    // The payload is the player JSON itself, without a status
                                    // wrapper.
                                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.CONNECT_SUCCESS, convertPlayerToJson(_currPlayer).toString());

                                    // Queried only after a successful connect, so any invitation,
                                    // match or snapshot events from the hint follow
                                    // CONNECT_SUCCESS.
                                    getActivationHint();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // The failure payload is the raw exception message.
                                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.CONNECT_FAILURE, e.getMessage());
                                }
                            });
                }
            }
        }
    }

    // Undoes toConnect when init has run and an account exists. isInitCalled is left alone, so a
    // later RESUMED can connect again.
    private void toDisconnect() {
        if (isInitCalled) {
            if (com.myflashlabs.googlesignin.MyExtension.GOOGLE_ACCOUNT == null) {
                // do nothing
            } else {
                getInvitationsClient().unregisterInvitationCallback(_invitationCallback);
                getTurnBasedClient().unregisterTurnBasedMatchUpdateCallback(_turnBasedMatchUpdateCallback);
                // Cleared so that the next toConnect fetches the player and sends CONNECT_SUCCESS
                // again.
                _currPlayer = null;
            }
        }
    }

    // Keeps only the authority, path and scheme, the three parts the loadImgFromUri command uses
    // to rebuild a URI. Every conversion is also traced.
    private JSONObject convertUriToJson(Uri $uri) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("authority", $uri.getAuthority());
            obj.put("path", $uri.getPath());
            obj.put("scheme", $uri.getScheme());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        toTrace("convertUriToJson: " + obj.toString());
        return obj;
    }

    // Copies the level number and its XP range; used for both the current level and the next
    // level.
    private JSONObject convertPlayerLevelToJson(PlayerLevel $level) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("levelNumber", $level.getLevelNumber());
            obj.put("maxXp", $level.getMaxXp());
            obj.put("minXp", $level.getMinXp());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    // Nests the current and next levels as objects built by convertPlayerLevelToJson, next to the
    // XP total and level-up time.
    private JSONObject convertPlayerLevelInfoToJson(PlayerLevelInfo $level) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("currentXpTotal", $level.getCurrentXpTotal());
            obj.put("lastLevelUpTimestamp", $level.getLastLevelUpTimestamp());
            obj.put("isMaxLevel", $level.isMaxLevel());

            obj.put("currentLevel", convertPlayerLevelToJson($level.getCurrentLevel()));
            obj.put("nextLevel", convertPlayerLevelToJson($level.getNextLevel()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    // Optional images, level info and title are checked for null first; the remaining fields are
    // put without checks.
    private JSONObject convertPlayerToJson(Player $player) {
        JSONObject obj = new JSONObject();
        try {
            if ($player.getBannerImageLandscapeUri() != null)
                obj.put("bannerLandscapeUri", convertUriToJson($player.getBannerImageLandscapeUri()));
            if ($player.getBannerImagePortraitUri() != null)
                obj.put("bannerPortraitUri", convertUriToJson($player.getBannerImagePortraitUri()));
            if ($player.getHiResImageUri() != null)
                obj.put("hiResImgUri", convertUriToJson($player.getHiResImageUri()));
            if ($player.getIconImageUri() != null)
                obj.put("iconImgUri", convertUriToJson($player.getIconImageUri()));
            obj.put("displayName", $player.getDisplayName());
            // Holds the last-played-with timestamp, under the key lastPlayedTimestamp.
            obj.put("lastPlayedTimestamp", $player.getLastPlayedWithTimestamp());
            if ($player.getLevelInfo() != null)
                obj.put("levelInfo", convertPlayerLevelInfoToJson($player.getLevelInfo()));
            obj.put("id", $player.getPlayerId());
            obj.put("retrievedTimestamp", $player.getRetrievedTimestamp());
            if ($player.getTitle() != null)
                obj.put("title", $player.getTitle());

            obj.put("hasHiResImage", $player.hasHiResImage());
            obj.put("hasIconImage", $player.hasIconImage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    // Called only from the successful player fetch in toConnect. A failure is only traced, so AS3
    // gets no event in that case.
    private void getActivationHint() {
        /*
         * dispatches the invitation, turn based match or snapshot found in the activation hint, if any.
         * */
        getGamesClient().getActivationHint()
                .addOnSuccessListener(new OnSuccessListener<Bundle>() {
                    @Override
                    public void onSuccess(Bundle bundle) {
                        // A null bundle means nothing was pending. Otherwise each of the three
                        // keys is checked on its own, so one bundle can produce up to three
                        // events.
                        if (bundle != null) {
                            Invitation invitation = bundle.getParcelable("invitation");

                            if (invitation != null) {
                                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.INVITATION_RECEIVED, convertInvitationToJson(invitation).toString());
                            }

                            TurnBasedMatch turnBasedMatch = bundle.getParcelable("turn_based_match");
                            if (turnBasedMatch != null) {
                                // Like a match picked in the inbox, a match from the hint becomes
                                // _currMatch and is announced as TURN_BASED_MATCH_AVAILABLE with
                                // status 0.
                                _currMatch = turnBasedMatch;
                                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.TURN_BASED_MATCH_AVAILABLE, matchToJsonObject(_currMatch.getMatchId(), 0).toString());
                            }

                            // A snapshot found in the hint is sent as its metadata, so AS3 can
                            // then load it by uniqueName.
                            SnapshotMetadata metadata = bundle.getParcelable("com.google.android.gms.games.SNAPSHOT_METADATA");
                            if (metadata != null) {
                                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_RECEIVED, convertSnapshotMetadataToJson(metadata).toString());
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        toTrace("getActivationHint onFailure: " + e.getMessage());
                    }
                });
    }

    // The AS3 list is copied into a String[] because the client takes the ids as an array. Results
    // share EVENTS_LOAD_RESULT and the payload shape with events_load.
    private void events_loadByIds(Boolean $forceReload, ArrayList<String> $eventIds) {
        // toArray fills the presized array in place, so ["e1","e2"] yields a String[2] holding
        // both ids.
        String[] eventIds = new String[$eventIds.size()];
        eventIds = $eventIds.toArray(eventIds);
        getEventsClient().loadByIds($forceReload, eventIds)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<EventBuffer>>() {
                    @Override
                    public void onSuccess(AnnotatedData<EventBuffer> eventBufferAnnotatedData) {
                        // The buffer is released after dispatch, once every event has been
                        // converted.
                        final EventBuffer aBuffer = eventBufferAnnotatedData.get();
                        final Iterator<Event> aIterator = aBuffer.iterator();
                        Event event;
                        try {
                            JSONObject finalObj = new JSONObject();
                            JSONArray arr = new JSONArray();

                            while (aIterator.hasNext()) {
                                event = aIterator.next();
                                arr.put(convertEventToJson(event));
                            }

                            finalObj.put("data", arr);
                            finalObj.put("status", 0);

                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.EVENTS_LOAD_RESULT, finalObj.toString());
                        } catch (JSONException e) {
                            toTrace(e.getMessage());
                        }

                        aBuffer.release();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        try {
                            JSONObject finalObj = new JSONObject();
                            finalObj.put("status", -1);
                            finalObj.put("msg", e.getMessage());

                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.EVENTS_LOAD_RESULT, finalObj.toString());
                        } catch (JSONException ee) {
                            toTrace(ee.getMessage());
                        }
                    }
                });
    }

    // Loads every event for this game; forceReload is passed through to the client.
    private void events_load(Boolean $forceReload) {
        getEventsClient().load($forceReload)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<EventBuffer>>() {
                    @Override
                    public void onSuccess(AnnotatedData<EventBuffer> eventBufferAnnotatedData) {
                        final EventBuffer aBuffer = eventBufferAnnotatedData.get();
                        final Iterator<Event> aIterator = aBuffer.iterator();
                        Event event;
                        try {
                            JSONObject finalObj = new JSONObject();
                            JSONArray arr = new JSONArray();

                            while (aIterator.hasNext()) {
                                event = aIterator.next();
                                arr.put(convertEventToJson(event));
                            }

                            finalObj.put("status", 0);
                            finalObj.put("data", arr);

                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.EVENTS_LOAD_RESULT, finalObj.toString());
                        } catch (JSONException e) {
                            toTrace(e.getMessage());
                        }

                        aBuffer.release();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        try {
                            JSONObject finalObj = new JSONObject();
                            finalObj.put("status", -1);
                            finalObj.put("msg", e.getMessage());

                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.EVENTS_LOAD_RESULT, finalObj.toString());
                        } catch (JSONException ee) {
                            toTrace(ee.getMessage());
                        }
                    }
                });
    }

    // Fire-and-forget: the Task is not observed, so AS3 gets no event for an increment.
    private void events_increment(String $eventId, Integer $amount) {
        getEventsClient().increment($eventId, $amount);
    }

    // Encodes the match data as UTF-8, parses the results JSON, then picks the takeTurn overload
    // according to whether any results were parsed.
    private void turnBasedMatch_takeTurn(String $matchId, String $matchData, String $results, String $participantId) {
        byte[] bytes = null;
        ParticipantResult result = null;
        ArrayList<ParticipantResult> participantResults = new ArrayList<>();

        // UTF-8 matches the decoding AS3 later gets back from turnBasedMatch_data on Android.
        try {
            bytes = $matchData.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            toTrace(e.getMessage());
        }

        // A malformed entry stops parsing at that point. Entries read before it are kept, the rest
        // are dropped, and the error is traced.
        try {
            JSONArray arr = new JSONArray($results);
            JSONObject obj;
            // Each entry needs participantId, result and placing. For example,
            // [{"participantId":"p_1","result":0,"placing":1}] produces one ParticipantResult.
            for (int i=0; i<arr.length(); i++){
                obj = arr.getJSONObject(i);
                result = new ParticipantResult(obj.getString("participantId"), obj.getInt("result"), obj.getInt("placing"));
                participantResults.add(result);
            }
        } catch (JSONException e) {
            toTrace(e.getMessage());
        }

        // With an empty or unparsable results string, the shorter overload is used, so the turn is
        // still taken, just without results.
        if(participantResults.size() > 0) {
            getTurnBasedClient().takeTurn($matchId, bytes, $participantId, participantResults)
                    .addOnSuccessListener(new OnSuccessListener<TurnBasedMatch>() {
                        @Override
                        public void onSuccess(TurnBasedMatch turnBasedMatch) {
                            // The returned match replaces _currMatch, so the getters report its
                            // new version and data.
                            _currMatch = turnBasedMatch;

                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                    ExConsts.TURN_BASED_MATCH_UPDATE,
                                    matchToJsonObject(turnBasedMatch.getMatchId(), 0).toString()
                            );
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Failures send only status -1, with no matchId and no message.
                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                    ExConsts.TURN_BASED_MATCH_UPDATE,
                                    matchToJsonObject(null, -1).toString()
                            );
                        }
                    });
        } else {
            // Same listeners as the results overload: success replaces _currMatch, and failure
            // sends status -1.
            getTurnBasedClient().takeTurn($matchId, bytes, $participantId)
                    .addOnSuccessListener(new OnSuccessListener<TurnBasedMatch>() {
                        @Override
                        public void onSuccess(TurnBasedMatch turnBasedMatch) {
                            _currMatch = turnBasedMatch;

                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                    ExConsts.TURN_BASED_MATCH_UPDATE,
                                    matchToJsonObject(turnBasedMatch.getMatchId(), 0).toString()
                            );
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                    ExConsts.TURN_BASED_MATCH_UPDATE,
                                    matchToJsonObject(null, -1).toString()
                            );
                        }
                    });
        }
    }

    // On success, the status field holds the new match's getStatus() instead of 0, so AS3 receives
    // the match status code there.
    private void turnBasedMatch_rematch(String $matchId) {
        getTurnBasedClient().rematch($matchId)
                .addOnSuccessListener(new OnSuccessListener<TurnBasedMatch>() {
                    @Override
                    public void onSuccess(TurnBasedMatch turnBasedMatch) {
                        _currMatch = turnBasedMatch;

                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.TURN_BASED_MATCH_AVAILABLE,
                                matchToJsonObject(turnBasedMatch.getMatchId(), turnBasedMatch.getStatus()).toString()
                        );
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.TURN_BASED_MATCH_AVAILABLE,
                                matchToJsonObject(null, -1).toString()
                        );
                    }
                });
    }

    // Loads the matches in the given turn statuses and rebuilds _matches from the three groups in
    // the response. The payload lists only match ids, and AS3 reads the details through the
    // turnBasedMatch_* getters.
    private void turnBasedMatch_loadMatchesByStatus(Integer $invitationSortOrder, ArrayList<Integer> $matchTurnStatuses) {
        // The Integer list from AIR is unboxed to int[] for the client.
        getTurnBasedClient().loadMatchesByStatus($invitationSortOrder.intValue(), convertArrayToPrimitiveIntegers($matchTurnStatuses))
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<LoadMatchesResponse>>() {
                    @Override
                    public void onSuccess(AnnotatedData<LoadMatchesResponse> loadMatchesResponseAnnotatedData) {
                        // Cleared only on success, so a failed load keeps the previous matches
                        // searchable by verifyMatch.
                        _matches.clear();
                        JSONObject finalObj = new JSONObject();
                        JSONObject dataObj = new JSONObject();
                        JSONArray completedMatchesArr = new JSONArray();
                        JSONArray myTurnMatchesArr = new JSONArray();
                        JSONArray theirTurnMatchesArr = new JSONArray();

                        try{
                            finalObj.put("status", 0);
                            // The nested objects and arrays are linked into finalObj before they
                            // are filled. JSON objects hold references, so ids added below still
                            // appear when finalObj is serialized.
                            finalObj.put("data", dataObj);
                            dataObj.put("completedMatches", completedMatchesArr);
                            dataObj.put("myTurnMatches", myTurnMatchesArr);
                            dataObj.put("theirTurnMatches", theirTurnMatchesArr);
                        } catch(JSONException e){
                            toTrace(e.getMessage());
                        }

                        // Each group is null-checked separately, and a missing group stays an
                        // empty array in the payload.
                        TurnBasedMatchBuffer completedMatchesBuff = loadMatchesResponseAnnotatedData.get().getCompletedMatches();
                        TurnBasedMatchBuffer myTurnMatchesBuff = loadMatchesResponseAnnotatedData.get().getMyTurnMatches();
                        TurnBasedMatchBuffer theirTurnMatchesBuff = loadMatchesResponseAnnotatedData.get().getTheirTurnMatches();

                        if(completedMatchesBuff != null){
                            TurnBasedMatch m;
                            for(Iterator<TurnBasedMatch> i = completedMatchesBuff.iterator(); i.hasNext();){
                                m = i.next();
                                // The match is kept for verifyMatch, while only its id goes to
                                // AS3.
                                _matches.add(m);
                                completedMatchesArr.put(m.getMatchId());
                            }

                            // Released after its loop, as each of the three group buffers is.
                            completedMatchesBuff.release();
                        }

                        if(myTurnMatchesBuff != null){
                            TurnBasedMatch m;
                            for(Iterator<TurnBasedMatch> i = myTurnMatchesBuff.iterator(); i.hasNext();){
                                m = i.next();
                                _matches.add(m);
                                myTurnMatchesArr.put(m.getMatchId());
                            }
                            myTurnMatchesBuff.release();
                        }

                        if(theirTurnMatchesBuff != null){
                            TurnBasedMatch m;
                            for(Iterator<TurnBasedMatch> i = theirTurnMatchesBuff.iterator(); i.hasNext();){
                                m = i.next();
                                _matches.add(m);
                                theirTurnMatchesArr.put(m.getMatchId());
                            }
                            theirTurnMatchesBuff.release();
                        }

                        /**
                         * notify the ActionScript side
                         */
                        toTrace("TURN_BASED_MATCHES_LOAD: " + finalObj.toString());

                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.TURN_BASED_MATCHES_LOAD,
                                finalObj.toString()
                        );
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Sends only status -1, with no message.
                        JSONObject finalObj = new JSONObject();
                        try {
                            finalObj.put("status", -1);
                        }catch(JSONException ee){
                            toTrace(ee.getMessage());
                        }

                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.TURN_BASED_MATCHES_LOAD,
                                finalObj.toString()
                        );
                    }
                });
    }

    // Loads one match by id and makes it _currMatch, so the getters work for it without a full
    // loadMatchesByStatus.
    private void turnBasedMatch_loadMatch(String $matchId) {
        getTurnBasedClient().loadMatch($matchId)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<TurnBasedMatch>>() {
                    @Override
                    public void onSuccess(AnnotatedData<TurnBasedMatch> turnBasedMatchAnnotatedData) {
                        _currMatch = turnBasedMatchAnnotatedData.get();

                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.TURN_BASED_MATCH_LOAD,
                                matchToJsonObject(turnBasedMatchAnnotatedData.get().getMatchId(), 0).toString()
                        );
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.TURN_BASED_MATCH_LOAD,
                                matchToJsonObject(null, -1).toString()
                        );
                    }
                });
    }

    // The user's choice returns through onActivityResult under RC_LOOK_AT_MATCHES, where a match
    // or an invitation is handled.
    private void turnBasedMatch_showNativeWindowInbox(){
        // launch the inbox to show all pending turn-based games (request code 55001):
        getTurnBasedClient().getInboxIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        _activity.startActivityForResult(intent, ExConsts.RC_LOOK_AT_MATCHES);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.TURNBASED_WINDOW_INBOX_INTENT_FAILURE,
                                e.getMessage()
                        );
                    }
                });
    }

    // Leaves during the player's turn and names the next participant. The Task has no value, so
    // the success payload echoes the id that was passed in.
    private void turnBasedMatch_leaveMatchWithParticipant(final String $matchId, String $participantId) {
        getTurnBasedClient().leaveMatchDuringTurn($matchId, $participantId)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.TURN_BASED_MATCH_LEAVE,
                                matchToJsonObject($matchId, 0).toString()
                        );
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.TURN_BASED_MATCH_LEAVE,
                                matchToJsonObject(null, -1).toString()
                        );
                    }
                });
    }

    // Leaves when it is not the player's turn, so no next participant is named.
    private void turnBasedMatch_leaveMatchWithEmptyParticipant(final String $matchId) {
        getTurnBasedClient().leaveMatch($matchId)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.TURN_BASED_MATCH_LEAVE,
                                matchToJsonObject($matchId, 0).toString()
                        );
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.TURN_BASED_MATCH_LEAVE,
                                matchToJsonObject(null, -1).toString()
                        );
                    }
                });
    }

    // Leaves during the player's turn, passing null as the next participant.
    private void turnBasedMatch_leaveMatchWithNullParticipant(final String $matchId) {
        getTurnBasedClient().leaveMatchDuringTurn($matchId, null)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.TURN_BASED_MATCH_LEAVE,
                                matchToJsonObject($matchId, 0).toString()
                        );
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.TURN_BASED_MATCH_LEAVE,
                                matchToJsonObject(null, -1).toString()
                        );
                    }
                });
    }

    // Builds the data and results the same way as turnBasedMatch_takeTurn, but always calls the
    // overload with results, even when the list is empty.
    private void turnBasedMatch_finishMatchWithData(String $matchId, String $matchData, String $results) {
        byte[] bytes = null;
        ParticipantResult result = null;
        ArrayList<ParticipantResult> participantResults = new ArrayList<>();

        try {
            bytes = $matchData.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            toTrace(e.getMessage());
        }

        try {
            JSONArray arr = new JSONArray($results);
            JSONObject obj;
            for (int i=0; i<arr.length(); i++){
                obj = arr.getJSONObject(i);
                result = new ParticipantResult(obj.getString("participantId"), obj.getInt("result"), obj.getInt("placing"));
                participantResults.add(result);
            }
        } catch (JSONException e) {
            toTrace(e.getMessage());
        }

        // On success, the finished match replaces _currMatch and goes out on
        // TURN_BASED_MATCH_UPDATE, the same event takeTurn uses.
        getTurnBasedClient().finishMatch($matchId, bytes, participantResults)
                .addOnSuccessListener(new OnSuccessListener<TurnBasedMatch>() {
                    @Override
                    public void onSuccess(TurnBasedMatch turnBasedMatch) {
                        _currMatch = turnBasedMatch;

                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.TURN_BASED_MATCH_UPDATE,
                                matchToJsonObject(turnBasedMatch.getMatchId(), 0).toString()
                        );
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.TURN_BASED_MATCH_UPDATE,
                                matchToJsonObject(null, -1).toString()
                        );
                    }
                });
    }

    // Finishes without new data or results, and reports the same way as finishMatchWithData.
    private void turnBasedMatch_finishMatch(String $matchId) {
        getTurnBasedClient().finishMatch($matchId)
                .addOnSuccessListener(new OnSuccessListener<TurnBasedMatch>() {
                    @Override
                    public void onSuccess(TurnBasedMatch turnBasedMatch) {
                        _currMatch = turnBasedMatch;

                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.TURN_BASED_MATCH_UPDATE,
                                matchToJsonObject(turnBasedMatch.getMatchId(), 0).toString()
                        );
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.TURN_BASED_MATCH_UPDATE,
                                matchToJsonObject(null, -1).toString()
                        );
                    }
                });
    }

    // The payloads are the bare strings "0" and "-1", not JSON.
    private void turnBasedMatch_dismissMatch(String $matchId) {
        getTurnBasedClient().dismissMatch($matchId)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.TURN_BASED_MATCH_DISMISS,
                                "0"
                        );
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.TURN_BASED_MATCH_DISMISS,
                                "-1"
                        );
                    }
                });
    }

    // The success payload uses the id returned by the Task rather than the one passed in.
    private void turnBasedMatch_cancelMatch(final String $matchId) {
        getTurnBasedClient().cancelMatch($matchId)
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String matchId) {
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.TURN_BASED_MATCH_CANCEL,
                                matchToJsonObject(matchId, 0).toString()
                        );
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.TURN_BASED_MATCH_CANCEL,
                                matchToJsonObject(null, -1).toString()
                        );
                    }
                });
    }

    // Bare "0" or "-1" payloads on DISMISS_INVITATION_RESULT.
    private void turnBasedMatch_dismissInvitation(String $invitationId) {
        getTurnBasedClient().dismissInvitation($invitationId)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.DISMISS_INVITATION_RESULT,
                                "0"
                        );
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.DISMISS_INVITATION_RESULT,
                                "-1"
                        );
                    }
                });
    }

    // Bare "0" or "-1" payloads on DECLINE_INVITATION_RESULT.
    private void turnBasedMatch_declineInvitation(String $invitationId) {
        getTurnBasedClient().declineInvitation($invitationId)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.DECLINE_INVITATION_RESULT,
                                "0"
                        );
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.DECLINE_INVITATION_RESULT,
                                "-1"
                        );
                    }
                });
    }

    // The accepted match becomes _currMatch. As with rematch and createMatch, the status field
    // carries the match's getStatus().
    private void turnBasedMatch_acceptInvitation(String $invitationId) {
        getTurnBasedClient().acceptInvitation($invitationId)
                .addOnSuccessListener(new OnSuccessListener<TurnBasedMatch>() {
                    @Override
                    public void onSuccess(TurnBasedMatch turnBasedMatch) {
                        _currMatch = turnBasedMatch;

                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.TURN_BASED_MATCH_AVAILABLE,
                                matchToJsonObject(turnBasedMatch.getMatchId(), turnBasedMatch.getStatus()).toString()
                        );
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.TURN_BASED_MATCH_AVAILABLE,
                                matchToJsonObject(null, -1).toString()
                        );
                    }
                });
    }

    // A failed Task is only traced. Success sends the size as a bare decimal string, such as
    // "1024".
    private void turnBasedMatch_maxMatchDataSize(){
        getTurnBasedClient().getMaxMatchDataSize().addOnCompleteListener(new OnCompleteListener<Integer>() {
            @Override
            public void onComplete(@NonNull Task<Integer> task) {
                // a failed task has no size to send: its error is traced
                if (!task.isSuccessful()) {
                    toTrace("turnBasedMatch_maxMatchDataSize: " + task.getException().getMessage());
                    return;
                }
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                        ExConsts.MAX_MATCH_DATA_SIZE,
                        String.valueOf(task.getResult())
                );
            }
        });
    }

    // Auto-match criteria are added only when both min and max are positive, and invitees only
    // when the list is non-empty; the variant is set in every case.
    private void turnBasedMatch_createMatch(Integer $minPlayers, Integer $maxPlayers, Integer $bitmask, Integer $variant, ArrayList<String> $playersToInvite){
        TurnBasedMatchConfig.Builder matchBuilder = TurnBasedMatchConfig.builder();

        toTrace("$minPlayers: " + $minPlayers);
        toTrace("$maxPlayers: " + $maxPlayers);
        toTrace("$bitmask: " + $bitmask);
        toTrace("$variant: " + $variant);

        // For example, min 1, max 1 and bitmask 0 ask for one auto-matched opponent, while min 0
        // leaves auto-match off and relies on the invitees.
        if($minPlayers.intValue() > 0 && $maxPlayers.intValue() > 0) {
            matchBuilder.setAutoMatchCriteria(RoomConfig.createAutoMatchCriteria($minPlayers, $maxPlayers, $bitmask.intValue()));
        }
        matchBuilder.setVariant($variant);
        if($playersToInvite.size() > 0) {
            matchBuilder.addInvitedPlayers($playersToInvite);
        }

        getTurnBasedClient().createMatch(matchBuilder.build())
                .addOnSuccessListener(new OnSuccessListener<TurnBasedMatch>() {
                    @Override
                    public void onSuccess(TurnBasedMatch turnBasedMatch) {
                        _currMatch = turnBasedMatch;

                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.TURN_BASED_MATCH_AVAILABLE,
                                matchToJsonObject(turnBasedMatch.getMatchId(), turnBasedMatch.getStatus()).toString()
                        );
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.TURN_BASED_MATCH_AVAILABLE,
                                matchToJsonObject(null, -1).toString()
                        );
                    }
                });
    }

    // The bitmask and variant are saved only once the intent is ready, just before the window
    // opens, so a failure leaves the earlier values in place.
    private void showNativeWindowSelectOpponents(Integer $minPlayers, Integer $maxPlayers, boolean $automatch, final Integer $bitmask, final Integer $variant) {
        getTurnBasedClient().getSelectOpponentsIntent($minPlayers, $maxPlayers, $automatch).addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                _invitePlayersBitmask = $bitmask;
                _invitePlayersVariant = $variant;
                _activity.startActivityForResult(intent, ExConsts.RC_SELECT_PLAYERS);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.TURNBASED_WINDOW_SELECT_OPPONENTS_INTENT_FAILURE, e.getMessage());
            }
        });
    }

    // Each turnBasedMatch_* getter from here on resolves the id through verifyMatch and falls back
    // when no known match has it: false for booleans, 0 for numbers, "" for strings, an empty list
    // for participant ids, and -1 for participant status.
    private Boolean turnBasedMatch_isLocallyModified(String $matchId) {
        final TurnBasedMatch match = verifyMatch($matchId);
        if(match != null) {
            return match.isLocallyModified();
        }
        return false;
    }

    private int turnBasedMatch_version(String $matchId) {
        final TurnBasedMatch match = verifyMatch($matchId);
        if(match != null) {
            return match.getVersion();
        }
        return 0;
    }

    private int turnBasedMatch_variant(String $matchId) {
        final TurnBasedMatch match = verifyMatch($matchId);
        if(match != null) {
            return match.getVariant();
        }
        return 0;
    }

    private int turnBasedMatch_turnStatus(String $matchId) {
        final TurnBasedMatch match = verifyMatch($matchId);
        if(match != null) {
            return match.getTurnStatus();
        }
        return 0;
    }

    private int turnBasedMatch_status(String $matchId) {
        final TurnBasedMatch match = verifyMatch($matchId);
        if(match != null) {
            return match.getStatus();
        }
        return 0;
    }

    private String turnBasedMatch_rematchId(String $matchId) {
        final TurnBasedMatch match = verifyMatch($matchId);
        if(match != null) {
            return match.getRematchId();
        }
        return "";
    }

    private String turnBasedMatch_previousMatchData(String $matchId) {
        final TurnBasedMatch match = verifyMatch($matchId);
        if(match != null && match.getPreviousMatchData() != null) {
            // The bytes are decoded with the platform default charset, which is UTF-8 on Android,
            // matching the UTF-8 encoding used when data is sent.
            return new String(match.getPreviousMatchData());
        }
        return "";
    }

    private String turnBasedMatch_pendingParticipantId(String $matchId) {
        final TurnBasedMatch match = verifyMatch($matchId);
        if(match != null) {
            return match.getPendingParticipantId();
        }
        return "";
    }

    private int turnBasedMatch_matchNumber(String $matchId) {
        final TurnBasedMatch match = verifyMatch($matchId);
        if(match != null) {
            return match.getMatchNumber();
        }
        return 0;
    }

    private String turnBasedMatch_lastUpdaterId(String $matchId) {
        final TurnBasedMatch match = verifyMatch($matchId);
        if(match != null) {
            return match.getLastUpdaterId();
        }
        return "";
    }

    private Long turnBasedMatch_lastUpdatedTimestamp(String $matchId) {
        final TurnBasedMatch match = verifyMatch($matchId);
        if(match != null) {
            return match.getLastUpdatedTimestamp();
        }
        return 0L;
    }

    private String turnBasedMatch_descriptionParticipantId(String $matchId) {
        final TurnBasedMatch match = verifyMatch($matchId);
        if(match != null) {
            return match.getDescriptionParticipantId();
        }
        return "";
    }

    // Returns the describing participant as a JSON string built by convertParticipantToJson.
    private String turnBasedMatch_descriptionParticipant(String $matchId) {
        final TurnBasedMatch match = verifyMatch($matchId);
        if(match != null) {
            final Participant participant = match.getDescriptionParticipant();
            return convertParticipantToJson(participant).toString();
        }
        return "";
    }

    private String turnBasedMatch_description(String $matchId) {
        final TurnBasedMatch match = verifyMatch($matchId);
        if(match != null) {
            return match.getDescription();
        }
        return "";
    }

    // A match whose data is null answers "" rather than failing.
    private String turnBasedMatch_data(String $matchId) {
        final TurnBasedMatch match = verifyMatch($matchId);
        if(match != null && match.getData() != null) {
            return new String(match.getData());
        }
        return "";
    }

    private String turnBasedMatch_creatorId(String $matchId) {
        final TurnBasedMatch match = verifyMatch($matchId);
        if(match != null) {
            return match.getCreatorId();
        }
        return "";
    }

    private Long turnBasedMatch_creationTimestamp(String $matchId) {
        final TurnBasedMatch match = verifyMatch($matchId);
        if(match != null) {
            return match.getCreationTimestamp();
        }
        return 0L;
    }

    private int turnBasedMatch_availableAutoMatchSlots(String $matchId) {
        final TurnBasedMatch match = verifyMatch($matchId);
        if(match != null) {
            return match.getAvailableAutoMatchSlots();
        }
        return 0;
    }

    // Returns -1 when the match is unknown, instead of the 0 used by the other numeric getters.
    private int turnBasedMatch_getParticipantStatus(String $matchId, String $participantId) {
        final TurnBasedMatch match = verifyMatch($matchId);
        if(match != null) {
            return match.getParticipantStatus($participantId);
        }
        return -1;
    }

    // Returns the match's own list of participant ids.
    private ArrayList<String> turnBasedMatch_getParticipantIds(String $matchId) {
        final TurnBasedMatch match = verifyMatch($matchId);
        if(match != null) {
            return match.getParticipantIds();
        }
        return new ArrayList<>();
    }

    private String turnBasedMatch_getParticipantId(String $matchId, String $playerId) {
        final TurnBasedMatch match = verifyMatch($matchId);
        if(match != null) {
            return match.getParticipantId($playerId);
        }
        return "";
    }

    private String turnBasedMatch_getParticipant(String $matchId, String $participantId) {
        final TurnBasedMatch match = verifyMatch($matchId);
        if(match != null) {
            final Participant participant = match.getParticipant($participantId);
            return convertParticipantToJson(participant).toString();
        }
        return "";
    }

    private Boolean turnBasedMatch_canRematch(String $matchId) {
        final TurnBasedMatch match = verifyMatch($matchId);
        if(match != null) {
            return match.canRematch();
        }
        return false;
    }

    // The sort order is passed through. Each invitation becomes a convertInvitationToJson object
    // in "data", and the buffer is released after dispatch.
    private void invitations_load(Integer $sortOrder) {
        getInvitationsClient().loadInvitations($sortOrder).addOnSuccessListener(new OnSuccessListener<AnnotatedData<InvitationBuffer>>() {
            @Override public void onSuccess(AnnotatedData<InvitationBuffer> invitationBufferAnnotatedData) {
                final InvitationBuffer aBuffer = invitationBufferAnnotatedData.get();
                final Iterator<Invitation> aIterator = aBuffer.iterator();
                try {
                    final JSONObject finalObj = new JSONObject();
                    final JSONArray arr = new JSONArray();
                    while (aIterator.hasNext()) {
                        Invitation inv = aIterator.next();
                        arr.put(convertInvitationToJson(inv));
                    }

                    finalObj.put("status", 0);
                    finalObj.put("data", arr);

                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.INVITATION_LOAD_RESULT, finalObj.toString());

                } catch (JSONException e) {
                    toTrace(e.getMessage());
                }
                aBuffer.release();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                try {
                    final JSONObject finalObj = new JSONObject();
                    finalObj.put("status", -1);
                    finalObj.put("msg", e.getMessage());
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.INVITATION_LOAD_RESULT, finalObj.toString());
                } catch (JSONException ee) {
                    toTrace(ee.getMessage());
                }
            }
        });
    }

    // The picked invitation, or the dismissal, returns through onActivityResult under
    // RC_INVITATION_INBOX. Only a failure to build the intent is reported here.
    private void invitations_showNativeWindow() {
        getInvitationsClient().getInvitationInboxIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                _activity.startActivityForResult(intent, ExConsts.RC_INVITATION_INBOX);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                try {
                    final JSONObject obj = new JSONObject();
                    obj.put("status", -1);
                    obj.put("msg", e.getMessage());
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.INVITATION_INBOX_WINDOW_FAILURE, obj.toString());
                } catch (JSONException ee) {
                    toTrace(ee.getMessage());
                }
            }
        });
    }

    // Real-time dismissal only traces its outcome; unlike the turn-based version, AS3 gets no
    // event.
    private void realTime_dismissInvitation(String $invitationId) {
        getRealTimeClient().dismissInvitation($invitationId).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                toTrace("realTime_dismissInvitation onSuccess");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                toTrace("realTime_dismissInvitation onFailure: " + e.getMessage());
            }
        });
    }

    // Real-time decline only traces its outcome, so AS3 gets no event.
    private void realTime_declineInvitation(String $invitationId) {
        getRealTimeClient().declineInvitation($invitationId).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override public void onSuccess(Void aVoid) {
                toTrace("realTime_declineInvitation onSuccess");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                toTrace("realTime_declineInvitation onFailure: " + e.getMessage());
            }
        });
    }

    // Shares RC_SELECT_PLAYERS with the turn-based opponent picker, so its result also arrives as
    // INVITING_PLAYERS_RESULT.
    private void showNativeWindowInvitePlayers(Integer $minP, Integer $maxP, boolean $automatchPlayer, final Integer $bitMask, final Integer $variant) {
        getRealTimeClient().getSelectOpponentsIntent($minP, $maxP, $automatchPlayer)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        _invitePlayersBitmask = $bitMask;
                        _invitePlayersVariant = $variant;
                        _activity.startActivityForResult(intent, ExConsts.RC_SELECT_PLAYERS);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        try {
                            final JSONObject obj = new JSONObject();
                            obj.put("status", -1);
                            obj.put("msg", e.getMessage());
                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.INVITE_PLAYERS_WINDOW_FAILURE, obj.toString());
                        } catch (JSONException ee) {
                            toTrace(ee.getMessage());
                        }
                    }
                });
    }

    // The keep-screen-on flag set by create or join is cleared first, whether or not a room is
    // tracked.
    private void realTime_leaveRoom(final String $roomId) {
        _activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // With a room tracked, the given id and the stored config are passed to leave(). The id
        // from AIR is not compared with _currRoom here.
        if(_currRoom != null) {
            getRealTimeClient().leave(_joinedRoomConfig, $roomId).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // Success is only traced, because REAL_TIME_ROOM_LEFT comes later from
                    // onLeftRoom. A failed leave sends that event directly with status -1.
                    toTrace("realTime_leaveRoom onSuccess");
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    try {
                        final JSONObject jsonObj = new JSONObject();
                        jsonObj.put("status", -1);
                        jsonObj.put("roomId", $roomId);
                        jsonObj.put("msg", e.getMessage());
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.REAL_TIME_ROOM_LEFT, jsonObj.toString());
                    } catch (JSONException ee) {
                        toTrace(ee.getMessage());
                    }
                }
            });
        } else {
            // Without a tracked room, the failure is reported at once on the same event a real
            // leave uses.
            try {
                final JSONObject jsonObj = new JSONObject();
                jsonObj.put("status", -1);
                jsonObj.put("roomId", $roomId);
                jsonObj.put("msg", "_currRoom is null");
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.REAL_TIME_ROOM_LEFT, jsonObj.toString());
            } catch (JSONException e) {
                toTrace(e.getMessage());
            }
        }
    }

    // Reports on WAITING_ROOM_WINDOW_FAILURE when no room is tracked or its id differs from the
    // one given. Otherwise it opens the waiting room, whose close is handled in onActivityResult.
    private void showNativeWaitingRoom(String $roomId, Integer $minPlayers) {
        _waitingRoomFinishedFromCode = false;
        // Negative minimums are raised to 0, so -3 becomes 0.
        if($minPlayers < 0) {
            $minPlayers = 0;
        }

        // With no tracked room, the failure is reported at once without calling the client.
        if(_currRoom == null) {
            try {
                final JSONObject obj = new JSONObject();
                obj.put("status", -1);
                obj.put("msg", "_currRoom is null");
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.WAITING_ROOM_WINDOW_FAILURE, obj.toString());
            } catch (JSONException e) {
                toTrace(e.getMessage());
            }
        } else if(_currRoom.getRoomId().equals($roomId)) {
            // Uses the clamped minimum and the tracked room object.
            getRealTimeClient().getWaitingRoomIntent(_currRoom, $minPlayers)
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            // The close comes back under RC_WAITING_ROOM.
                            _activity.startActivityForResult(intent, ExConsts.RC_WAITING_ROOM);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            try {
                                final JSONObject obj = new JSONObject();
                                obj.put("status", -1);
                                obj.put("msg", e.getMessage());
                                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.WAITING_ROOM_WINDOW_FAILURE, obj.toString());
                            } catch (JSONException ee) {
                                toTrace(ee.getMessage());
                            }
                        }
                    });
        } else {
            // A different id is rejected, because only the tracked room can be shown.
            try {
                final JSONObject obj = new JSONObject();
                obj.put("status", -1);
                obj.put("msg", "$roomId does not match");
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.WAITING_ROOM_WINDOW_FAILURE, obj.toString());
            } catch (JSONException e) {
                toTrace(e.getMessage());
            }
        }
    }

    // Builds a config that accepts the given invitation and wires the same room, status and
    // message listeners as realTime_createRoom. The join outcome arrives in onJoinedRoom, while
    // the Task listeners only trace.
    private void realTime_joinRoom(String $invitationId) {
        final RoomConfig.Builder roomBuilder = RoomConfig.builder(_roomUpdateCallback);
        roomBuilder.setOnMessageReceivedListener(this);
        roomBuilder.setRoomStatusUpdateCallback(_roomStatusUpdateCallback);
        // The variant is fixed at -1 for joins; which room is joined comes from the invitation.
        roomBuilder.setVariant(-1);
        roomBuilder.setInvitationIdToAccept($invitationId);

        // Stored before join() so that realTime_leaveRoom and the STOPPED handler can pass the
        // same config to leave().
        _joinedRoomConfig = roomBuilder.build();

        getRealTimeClient().join(_joinedRoomConfig).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                toTrace("Games.getRealTimeMultiplayerClient.join > onSuccess");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                toTrace("Games.getRealTimeMultiplayerClient.join > onFailure: " + e.getMessage());
            }
        });

        // The screen stays on from here until realTime_leaveRoom clears the flag.
        _activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Creates a room with optional auto-match and invitees. REAL_TIME_ROOM_CREATED comes from
    // onRoomCreated, not from the Task listeners.
    private void realTime_createRoom(Integer $minP, Integer $maxP, Integer $bitMask, Integer $variant, ArrayList<String> $playersToInvite) {
        final RoomConfig.Builder roomBuilder = RoomConfig.builder(_roomUpdateCallback);
        roomBuilder.setOnMessageReceivedListener(this);
        roomBuilder.setRoomStatusUpdateCallback(_roomStatusUpdateCallback);

        toTrace("minP: " + $minP + "maxP: " + $maxP + "bitMask: " + $bitMask);
        toTrace("variant: " + $variant);
        // Auto-match is used only when both limits are positive. For example, min 2, max 3 and
        // bitmask 0 ask for two to three auto-matched players.
        if($minP > 0 && $maxP > 0) {
            roomBuilder.setAutoMatchCriteria(RoomConfig.createAutoMatchCriteria($minP, $maxP, $bitMask));
        }
        // The variant from AIR is set in every case.
        roomBuilder.setVariant($variant);
        if($playersToInvite.size() > 0) {
            roomBuilder.addPlayersToInvite($playersToInvite);
        }

        // Stored so that a later leave passes this config back.
        _joinedRoomConfig = roomBuilder.build();

        getRealTimeClient().create(_joinedRoomConfig).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                toTrace("Games.getRealTimeMultiplayerClient.create > OnSuccess");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                toTrace("Games.getRealTimeMultiplayerClient.create > OnFailure: " + e.getMessage());
            }
        });

        // Stays on until realTime_leaveRoom clears it.
        _activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Reports the limit as {"status":0,"size":n} on SNAPSHOT_MAX_DATA_SIZE, or status -1 with a
    // message.
    private void snapshot_maxDataSize() {
        getSnapshotsClient().getMaxDataSize().addOnSuccessListener(new OnSuccessListener<Integer>() {
            @Override
            public void onSuccess(Integer $size) {
                try {
                    final JSONObject obj = new JSONObject();
                    obj.put("status", 0);
                    obj.put("size", $size);

                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_MAX_DATA_SIZE, obj.toString());

                } catch (JSONException e) {
                    toTrace(e.getMessage());
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                try {
                    final JSONObject obj = new JSONObject();
                    obj.put("status", -1);
                    obj.put("msg", e.getMessage());

                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_MAX_DATA_SIZE, obj.toString());

                } catch (JSONException ee) {
                    toTrace(ee.getMessage());
                }
            }
        });
    }

    // Same shape as snapshot_maxDataSize, sent on SNAPSHOT_MAX_COVER_SIZE.
    private void snapshot_maxCoverImageSize() {
        getSnapshotsClient().getMaxCoverImageSize().addOnSuccessListener(new OnSuccessListener<Integer>() {
            @Override
            public void onSuccess(Integer $size) {
                try {
                    final JSONObject obj = new JSONObject();
                    obj.put("status", 0);
                    obj.put("size", $size);

                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_MAX_COVER_SIZE, obj.toString());

                } catch (JSONException e) {
                    toTrace(e.getMessage());
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                try {
                    final JSONObject obj = new JSONObject();
                    obj.put("status", -1);
                    obj.put("msg", e.getMessage());

                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_MAX_COVER_SIZE, obj.toString());

                } catch (JSONException ee) {
                    toTrace(ee.getMessage());
                }
            }
        });
    }

    // Opens the saved-games picker, whose result onActivityResult turns into pick, new or
    // dismissed events. A failure to build the intent sends the bare exception message.
    private void snapshot_showNativeWindow(String $title, Boolean $allowAddButton, Boolean $allowDelete, Integer $maxSnapshots) {
        getSnapshotsClient().getSelectSnapshotIntent($title, $allowAddButton, $allowDelete, $maxSnapshots).addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                _activity.startActivityForResult(intent, ExConsts.RC_LIST_SAVED_GAMES);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_WINDOW_FAILURE, e.getMessage());
            }
        });
    }

    private void leaderboards_loadTopScores(String $leaderboardId, Integer $timeSpan, Integer $collection, Integer $scoreLoadCount, Boolean $forceReload) {
        // Stored before the request, so it is set even if the load fails. loadMoreScores then
        // still needs scoresBuffer from a successful load.
        scoreLoadCount = $scoreLoadCount;
        getLeaderboardsClient().loadTopScores($leaderboardId, $timeSpan, $collection, scoreLoadCount, $forceReload).addOnSuccessListener(
                new OnSuccessListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                    @Override
                    public void onSuccess(AnnotatedData<LeaderboardsClient.LeaderboardScores> leaderboardScoresAnnotatedData) {
                        // The field keeps this buffer after it is released below, because
                        // loadMoreScores passes it back to the client as its paging reference.
                        scoresBuffer = leaderboardScoresAnnotatedData.get().getScores();
                        Iterator<LeaderboardScore> aIterator = scoresBuffer.iterator();
                        try {
                            JSONObject finalObj = new JSONObject();

                            JSONArray arr = new JSONArray();
                            while (aIterator.hasNext()) {
                                arr.put(convertScoreToJson(aIterator.next()));
                            }

                            finalObj.put("status", 0);
                            finalObj.put("data", arr);
                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.LEADERBOARDS_LOAD_SCORES_RESULT, finalObj.toString());

                        } catch (JSONException e) {
                            toTrace(e.getMessage());
                        }
                        // Released once the page has been converted and sent.
                        scoresBuffer.release();

                    }

                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        try {
                            JSONObject finalObj = new JSONObject();
                            finalObj.put("status", -1);
                            finalObj.put("msg", e.getMessage());
                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.LEADERBOARDS_LOAD_SCORES_RESULT, finalObj.toString());
                        } catch (JSONException ee) {
                            toTrace(ee.getMessage());
                        }
                    }
                });
    }

    // Pages on from the last loaded buffer in the direction AIR gives, reusing scoreLoadCount as
    // the page size. The new page is sent on the same event as the first load.
    private void leaderboards_loadMoreScores(Integer $pageDirection) {
        getLeaderboardsClient().loadMoreScores(scoresBuffer , scoreLoadCount , $pageDirection
        ).addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
            @Override
            public void onSuccess(AnnotatedData<LeaderboardsClient.LeaderboardScores> leaderboardScoresAnnotatedData) {
                // The new page replaces the buffer that the next loadMoreScores call will page
                // from.
                scoresBuffer = leaderboardScoresAnnotatedData.get().getScores();
                Iterator<LeaderboardScore> aIterator = scoresBuffer.iterator();
                try {
                    JSONObject finalObj = new JSONObject();

                    JSONArray arr = new JSONArray();
                    finalObj.put("status", 0);
                    while (aIterator.hasNext()) {
                        arr.put(convertScoreToJson(aIterator.next()));
                    }

                    finalObj.put("data", arr);
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.LEADERBOARDS_LOAD_SCORES_RESULT, finalObj.toString());

                } catch (JSONException e) {
                    toTrace(e.getMessage());
                }
                scoresBuffer.release();

            }

        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                try {
                    JSONObject finalObj = new JSONObject();
                    finalObj.put("status", -1);
                    finalObj.put("msg", e.getMessage());
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.LEADERBOARDS_LOAD_SCORES_RESULT, finalObj.toString());
                } catch (JSONException ee) {
                    toTrace(ee.getMessage());
                }
            }
        });
    }

    // Same flow as loadTopScores, but the page is centered on the current player.
    private void leaderboards_loadPlayerCenteredScores(String $leaderboardId, Integer $timeSpan, Integer $collection, Integer $scoreLoadCount, Boolean $forceReload) {
        scoreLoadCount = $scoreLoadCount;
        getLeaderboardsClient().loadPlayerCenteredScores($leaderboardId, $timeSpan, $collection, scoreLoadCount, $forceReload).addOnSuccessListener(
                new OnSuccessListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                    @Override
                    public void onSuccess(AnnotatedData<LeaderboardsClient.LeaderboardScores> leaderboardScoresAnnotatedData) {
                        scoresBuffer = leaderboardScoresAnnotatedData.get().getScores();
                        Iterator<LeaderboardScore> aIterator = scoresBuffer.iterator();
                        try {
                            JSONObject finalObj = new JSONObject();

                            JSONArray arr = new JSONArray();
                            finalObj.put("status", 0);
                            while (aIterator.hasNext()) {
                                LeaderboardScore score = aIterator.next();
                                arr.put(convertScoreToJson(score));
                            }

                            finalObj.put("data", arr);
                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.LEADERBOARDS_LOAD_SCORES_RESULT, finalObj.toString());

                        } catch (JSONException e) {
                            toTrace(e.getMessage());
                        }
                        scoresBuffer.release();

                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        try {
                            JSONObject finalObj = new JSONObject();
                            finalObj.put("status", -1);
                            finalObj.put("msg", e.getMessage());
                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.LEADERBOARDS_LOAD_SCORES_RESULT, finalObj.toString());
                        } catch (JSONException ee) {
                            toTrace(ee.getMessage());
                        }
                    }
                });
    }

    private void leaderboards_loadMetadata(String $leaderboardId, Boolean $forceReload) {
        // An empty id loads every leaderboard. A non-empty id loads one, still wrapped in a
        // one-element array, so both paths give AS3 the same payload shape.
        if($leaderboardId.length() > 0) {
            getLeaderboardsClient().loadLeaderboardMetadata($leaderboardId, $forceReload).addOnSuccessListener(
                    new OnSuccessListener<AnnotatedData<Leaderboard>>() {
                        @Override
                        public void onSuccess(AnnotatedData<Leaderboard> leaderboardAnnotatedData) {
                            try {
                                JSONObject finalObj = new JSONObject();
                                JSONArray arr = new JSONArray();

                                arr.put(convertLeaderboardToJson(leaderboardAnnotatedData.get()));
                                finalObj.put("status", 0);
                                finalObj.put("data", arr);
                                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.LEADERBOARDS_LOAD_META_DATA_RESULT, finalObj.toString());
                            } catch (JSONException e) {
                                toTrace(e.getMessage());
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            try {
                                JSONObject finalObj = new JSONObject();
                                finalObj.put("status", -1);
                                finalObj.put("msg", e.getMessage());
                                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.LEADERBOARDS_LOAD_META_DATA_RESULT, finalObj.toString());
                            } catch (JSONException ee) {
                                toTrace(ee.getMessage());
                            }
                        }
                    });
        } else {

            getLeaderboardsClient().loadLeaderboardMetadata($forceReload).addOnSuccessListener(
                    new OnSuccessListener<AnnotatedData<LeaderboardBuffer>>() {
                        @Override
                        public void onSuccess(AnnotatedData<LeaderboardBuffer> leaderboardBufferAnnotatedData) {
                            LeaderboardBuffer aBuffer = leaderboardBufferAnnotatedData.get();
                            Iterator<Leaderboard> aIterator = aBuffer.iterator();
                            try {
                                JSONObject finalObj = new JSONObject();
                                JSONArray arr = new JSONArray();

                                while (aIterator.hasNext()) {
                                    arr.put(convertLeaderboardToJson(aIterator.next()));
                                }

                                finalObj.put("status", 0);
                                finalObj.put("data", arr);
                                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.LEADERBOARDS_LOAD_META_DATA_RESULT, finalObj.toString());
                            } catch (JSONException e) {
                                toTrace(e.getMessage());
                            }

                            aBuffer.release();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            try {
                                JSONObject finalObj = new JSONObject();
                                finalObj.put("status", -1);
                                finalObj.put("msg", e.getMessage());
                                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.LEADERBOARDS_LOAD_META_DATA_RESULT, finalObj.toString());
                            } catch (JSONException ee) {
                                toTrace(ee.getMessage());
                            }
                        }
                    });

        }
    }

    // Name, id and score order are put without checks; the icon is added only when present.
    private JSONObject convertLeaderboardToJson(Leaderboard leaderboard) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("displayName", leaderboard.getDisplayName());
            obj.put("leaderboardId", leaderboard.getLeaderboardId());
            obj.put("scoreOrder", leaderboard.getScoreOrder());

            if (leaderboard.getIconImageUri() != null) {
                obj.put("iconImageUri", convertUriToJson(leaderboard.getIconImageUri()));
            }

        } catch (JSONException e) {
            toTrace(e.getMessage());
        }

        return obj;
    }

    // A null score becomes status -1 with a fixed message. The requested leaderboard id is echoed
    // in both the success and the failure payloads.
    private void leaderboards_loadCurrentPlayerScore(String $leaderboardId, Integer $timeSpan, Integer $collection) {
        getLeaderboardsClient().loadCurrentPlayerLeaderboardScore($leaderboardId, $timeSpan, $collection
        ).addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
            @Override
            public void onSuccess(AnnotatedData<LeaderboardScore> leaderboardScoreAnnotatedData) {
                try {
                    JSONObject obj = new JSONObject();
                    LeaderboardScore score = leaderboardScoreAnnotatedData.get();

                    if(score != null) {
                        obj.put("status", 0);
                        obj.put("leaderboardId", $leaderboardId);
                        obj.put("score", convertScoreToJson(score));

                    } else {

                        obj.put("status", -1);
                        obj.put("msg", "LeaderboardScore is null");

                    }

                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.LEADERBOARDS_LOAD_PLAYER_SCORE_RESULT, obj.toString());
                } catch (JSONException e) {
                    toTrace(e.getMessage());
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("status", -1);
                    obj.put("leaderboardId", $leaderboardId);
                    obj.put("msg", e.getMessage());
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.LEADERBOARDS_LOAD_PLAYER_SCORE_RESULT, obj.toString());
                } catch (JSONException e1) {
                    toTrace(e1.getMessage());
                }

            }
        });
    }

    // Copies the display and raw values; optional images and the score tag are added only when
    // present.
    private JSONObject convertScoreToJson(LeaderboardScore score) {
        JSONObject obj = new JSONObject();
        try {

            obj.put("displayRank", score.getDisplayRank());
            obj.put("displayScore", score.getDisplayScore());
            obj.put("rank", score.getRank());
            obj.put("rawScore", score.getRawScore());
            obj.put("scoreHolderDisplayName", score.getScoreHolderDisplayName());

            if (score.getScoreHolderHiResImageUri() != null) {
                obj.put("scoreHolderHiResImageUri", convertUriToJson(score.getScoreHolderHiResImageUri()));
            }

            if (score.getScoreHolderIconImageUri() != null) {
                obj.put("scoreHolderIconImageUri", convertUriToJson(score.getScoreHolderIconImageUri()));
            }

            if (score.getScoreTag() != null) {
                obj.put("scoreTag", score.getScoreTag());
            }

            obj.put("timestamp", score.getTimestampMillis());

        } catch (JSONException e) {
            toTrace(e.getMessage());
        }

        return obj;
    }

    // Only the immediate path reports back, sending the per-time-span results. The plain path
    // submits without observing the Task, so AS3 gets no event.
    private void leaderboards_submitScore(Boolean $immediate, String $leaderboardId, Integer $rawScore, String $metadata) {

        if ($immediate) {

            getLeaderboardsClient().submitScoreImmediate($leaderboardId, $rawScore, $metadata
            ).addOnSuccessListener(new OnSuccessListener<ScoreSubmissionData>() {
                @Override
                public void onSuccess(ScoreSubmissionData scoreSubmissionData) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("status", 0);
                        obj.put("leaderboardId", scoreSubmissionData.getLeaderboardId());
                        obj.put("playerId", scoreSubmissionData.getPlayerId());
                        // time spans: 0 = daily, 1 = weekly, 2 = all time
                        obj.put("scoreToday", convertScoreResultToJson(scoreSubmissionData.getScoreResult(0)));
                        obj.put("scoreThisWeek", convertScoreResultToJson(scoreSubmissionData.getScoreResult(1)));
                        obj.put("scoreAllTime", convertScoreResultToJson(scoreSubmissionData.getScoreResult(2)));
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.LEADERBOARDS_SUBMIT_SCORE_RESULT, obj.toString());
                    } catch (JSONException e) {
                        toTrace(e.getMessage());
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("status", -1);
                        obj.put("leaderboardId", $leaderboardId);
                        obj.put("msg", e.getMessage());
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.LEADERBOARDS_SUBMIT_SCORE_RESULT, obj.toString());
                    } catch (JSONException ee) {
                        toTrace(ee.getMessage());
                    }
                }
            });

        } else {

            getLeaderboardsClient().submitScore($leaderboardId, $rawScore, $metadata);

        }

    }

    // A null result becomes an empty object, so the scoreToday, scoreThisWeek and scoreAllTime
    // keys are present in every submit payload.
    private JSONObject convertScoreResultToJson(ScoreSubmissionData.Result scoreResult) {
        JSONObject obj = new JSONObject();
        if(scoreResult != null) {
            try {
                obj.put("formattedScore", scoreResult.formattedScore);
                obj.put("newBest", scoreResult.newBest);
                obj.put("rawScore", scoreResult.rawScore);
                obj.put("scoreTag", scoreResult.scoreTag);
            } catch (JSONException e) {
                toTrace(e.getMessage());
            }
        }
        return obj;
    }

    // Results come back through RC_leaderboard_Intent. A failure is tagged with leaderboardId
    // "ALL", so AS3 can tell it from a single-board failure.
    private void leaderboards_showNativeWindowAll() {
        getLeaderboardsClient().getAllLeaderboardsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                // request code of the leaderboards UI
                _activity.startActivityForResult(intent, ExConsts.RC_leaderboard_Intent);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("status", -1);
                    obj.put("msg", e.getMessage());
                    obj.put("leaderboardId", "ALL");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.LEADERBOARDS_WINDOW_FAILURE, obj.toString());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    // Opens one board for the given time span. Failures echo the requested id.
    private void leaderboards_showNativeWindow(final String $leaderboardId, Integer $timeSpan, Integer $collection) {
        getLeaderboardsClient().getLeaderboardIntent($leaderboardId, $timeSpan).addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                // request code of the leaderboards UI
                _activity.startActivityForResult(intent, ExConsts.RC_leaderboard_Intent);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("status", -1);
                    obj.put("msg", e.getMessage());
                    obj.put("leaderboardId", $leaderboardId);
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.LEADERBOARDS_WINDOW_FAILURE, obj.toString());
                } catch (JSONException e1) {
                    toTrace(e1.getMessage());
                }
            }
        });
    }

    // The immediate path reports isUnlocked true on success; the plain path sends nothing.
    private void achievements_unlock(Boolean $immediate, final String $achievementId) {
        if ($immediate) {
            getAchievementsClient().unlockImmediate($achievementId).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("status", 0);
                        obj.put("id", $achievementId);
                        obj.put("isUnlocked", true);
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ACHIEVEMENT_UPDATE_RESULT, obj.toString());
                    } catch (JSONException e) {
                        toTrace(e.getMessage());
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("status", -1);
                        obj.put("id", $achievementId);
                        obj.put("msg", e.getMessage());
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ACHIEVEMENT_UPDATE_RESULT, obj.toString());
                    } catch (JSONException ee) {
                        toTrace(ee.getMessage());
                    }
                }
            });
        } else {
            getAchievementsClient().unlock($achievementId);
        }
    }

    // The immediate path reports the Boolean the Task yields as isUnlocked; the plain path sends
    // nothing.
    private void achievements_setSteps(Boolean $immediate, final String $achievementId, final Integer $numSteps) {
        if ($immediate) {
            getAchievementsClient().setStepsImmediate($achievementId, $numSteps).addOnSuccessListener(new OnSuccessListener<Boolean>() {
                @Override
                public void onSuccess(Boolean isUnlocked) {
                    toTrace("isUnlocked:::::::: " + isUnlocked);
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("status", 0);
                        obj.put("id", $achievementId);
                        obj.put("isUnlocked", isUnlocked);
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ACHIEVEMENT_UPDATE_RESULT, obj.toString());
                    } catch (JSONException e) {
                        toTrace(e.getMessage());
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("status", -1);
                        obj.put("id", $achievementId);
                        obj.put("msg", e.getMessage());
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ACHIEVEMENT_UPDATE_RESULT, obj.toString());
                    } catch (JSONException ee) {
                        toTrace(ee.getMessage());
                    }
                }
            });
        } else {
            getAchievementsClient().setSteps($achievementId, $numSteps);
        }
    }

    // Unboxes each element, in list order, into a new int[].
    private int[] convertArrayToPrimitiveIntegers(List<Integer> integers) {
        int[] ret = new int[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        // The iterator advances in step with the index, so ret[i] holds the i-th element: [1, 2]
        // becomes {1, 2}.
        for (int i = 0; i < ret.length; i++) {
            ret[i] = iterator.next().intValue();
        }
        toTrace("convertArrayToPrimitiveIntegers = " + ret);
        return ret;
    }

    // Nests the game and the owner through the shared converters; the cover image and device name
    // are added only when present.
    private JSONObject convertSnapshotMetadataToJson(SnapshotMetadata $metadata) {
        JSONObject obj = new JSONObject();

        try {
            obj.put("coverImageAspectRatio", $metadata.getCoverImageAspectRatio());
            if ($metadata.getCoverImageUri() != null) obj.put("coverImageUri", convertUriToJson($metadata.getCoverImageUri()));
            obj.put("description", $metadata.getDescription());
            if($metadata.getDeviceName() != null) obj.put("deviceName", $metadata.getDeviceName());
            obj.put("gameMetadata", convertGameMetadataToJson($metadata.getGame()));
            obj.put("lastModifiedTimestamp", $metadata.getLastModifiedTimestamp());
            obj.put("owner", convertPlayerToJson($metadata.getOwner()));
            obj.put("playedTime", $metadata.getPlayedTime());
            obj.put("progressValue", $metadata.getProgressValue());
            obj.put("uniqueName", $metadata.getUniqueName());
            obj.put("hasChangePending", $metadata.hasChangePending());
        } catch (JSONException e) {
            toTrace(e.getMessage());
        }

        return obj;
    }

    // Reads the whole contents and decodes them with the platform default charset. On IOException,
    // the error message is returned in place of the content, and the contents are closed either
    // way.
    private String readSnapshotContent(SnapshotContents $content) {
        String str;
        try {
            str = new String($content.readFully());
        } catch (IOException e) {
            str = e.getMessage();
        }
        $content.close();

        return str;
    }

    // Pairs the metadata with the decoded text; used for conflict reports and for loads.
    private JSONObject convertSnapshotToJson(Snapshot $snapshot) {
        JSONObject obj = new JSONObject();

        try {
            obj.put("metadata", convertSnapshotMetadataToJson($snapshot.getMetadata()));
            obj.put("content", readSnapshotContent($snapshot.getSnapshotContents()));

        } catch (JSONException e) {
            toTrace(e.getMessage());
        }

        return obj;
    }

    // Each achievement becomes one object: incremental ones carry step counts, and the others
    // carry -1. The outer status is set first, and the data is attached after the loop.
    private void achievements_load(Boolean $forceReload) {
        getAchievementsClient().load($forceReload)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
                    @Override
                    public void onSuccess(AnnotatedData<AchievementBuffer> achievementBufferAnnotatedData) {

                        AchievementBuffer aBuffer = achievementBufferAnnotatedData.get();

                        Iterator<Achievement> aIterator = aBuffer.iterator();

                        // The status is set before the loop, so the payload reports 0 even when
                        // some achievements are skipped.
                        JSONObject finalObj = new JSONObject();
                        try {
                            finalObj.put("status", 0);
                        } catch (JSONException e) {
                            toTrace(e.getMessage());
                        }

                        JSONArray arr = new JSONArray();

                        // A failed put skips only that achievement and leaves the rest of the
                        // array intact.
                        while (aIterator.hasNext()) {
                            Achievement ach = aIterator.next();
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("id", ach.getAchievementId());
                                obj.put("description", ach.getDescription());
                                obj.put("lastUpdatedTimestamp", ach.getLastUpdatedTimestamp());
                                obj.put("name", ach.getName());
                                obj.put("state", ach.getState());
                                obj.put("type", ach.getType());
                                obj.put("xpValue", ach.getXpValue());
                                if (ach.getType() == Achievement.TYPE_INCREMENTAL) {
                                    obj.put("currentSteps", ach.getCurrentSteps());
                                    obj.put("totalSteps", ach.getTotalSteps());
                                    obj.put("formattedCurrentSteps", ach.getFormattedCurrentSteps());
                                    obj.put("formattedTotalSteps", ach.getFormattedTotalSteps());
                                } else {
                                    // -1 steps mark a non-incremental achievement. Putting null
                                    // removes a key in org.json, so the two formatted keys are
                                    // absent for these achievements.
                                    obj.put("currentSteps", -1);
                                    obj.put("totalSteps", -1);
                                    obj.put("formattedCurrentSteps", null);
                                    obj.put("formattedTotalSteps", null);
                                }

                                if(ach.getUnlockedImageUri() != null)obj.put("unlockedImageUri", convertUriToJson(ach.getUnlockedImageUri()));
                                if(ach.getRevealedImageUri() != null)obj.put("revealedImageUri", convertUriToJson(ach.getRevealedImageUri()));

                                arr.put(obj);

                            } catch (JSONException e) {
                                toTrace(e.getMessage());
                            }

                        }

                        try {
                            finalObj.put("data", arr);
                        } catch (JSONException e) {
                            toTrace(e.getMessage());
                        }

                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ACHIEVEMENT_LOAD_RESULT, finalObj.toString());

                        // release buffer
                        aBuffer.release();
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                JSONObject finalObj = new JSONObject();
                try {
                    finalObj.put("status", -1);
                    finalObj.put("msg", e.getMessage());
                } catch (JSONException ee) {
                    toTrace(ee.getMessage());
                }

                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ACHIEVEMENT_LOAD_RESULT, finalObj.toString());
            }
        });
    }

    // Successful intents are started in the complete listener, and failures go to the failure
    // listener as a bare message.
    private void achievements_showNativeWindow() {
        getAchievementsClient().getAchievementsIntent()
                .addOnCompleteListener(new OnCompleteListener<Intent>() {
                    @Override
                    public void onComplete(@NonNull Task<Intent> task) {
                        // failures are reported by the failure listener below
                        if (task.isSuccessful()) {
                            _activity.startActivityForResult(task.getResult(), ExConsts.RC_achievements_Intent);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ACHIEVEMENTS_WINDOW_FAILURE, e.getMessage());
            }
        });
    }

    // The immediate path reports the Task's Boolean as isUnlocked; the plain path sends nothing.
    private void achievements_increment(Boolean $immediate, final String $achievementId, Integer $numSteps) {
        if ($immediate) {
            getAchievementsClient().incrementImmediate($achievementId, $numSteps)
                    .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                        @Override
                        public void onSuccess(Boolean isUnlocked) {
                            toTrace("isUnlocked:::::::: " + isUnlocked);

                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("status", 0);
                                obj.put("id", $achievementId);
                                obj.put("isUnlocked", isUnlocked);

                                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ACHIEVEMENT_UPDATE_RESULT, obj.toString());
                            } catch (JSONException e) {
                                toTrace(e.getMessage());
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("status", -1);
                        obj.put("id", $achievementId);
                        obj.put("msg", e.getMessage());

                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ACHIEVEMENT_UPDATE_RESULT, obj.toString());
                    } catch (JSONException ee) {
                        toTrace(ee.getMessage());
                    }

                }
            });
        } else {
            getAchievementsClient().increment($achievementId, $numSteps);
        }
    }

    // Revealing does not unlock an achievement, so isUnlocked is reported as false on success.
    private void achievements_reveal(Boolean $immediate, final String $achievementId) {
        if ($immediate) {
            getAchievementsClient().revealImmediate($achievementId)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {

                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("status", 0);
                                obj.put("id", $achievementId);
                                obj.put("isUnlocked", false);

                                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ACHIEVEMENT_UPDATE_RESULT, obj.toString());
                            } catch (JSONException e) {
                                toTrace(e.getMessage());
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("status", -1);
                        obj.put("id", $achievementId);
                        obj.put("msg", e.getMessage());

                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ACHIEVEMENT_UPDATE_RESULT, obj.toString());
                    } catch (JSONException ee) {
                        toTrace(ee.getMessage());
                    }

                }
            });
        } else {
            getAchievementsClient().reveal($achievementId);
        }
    }

    // Sends {"status":0,"appId":...} on success, or a -1 payload with the message, on APP_ID.
    private void Games_getAppId() {
        getGamesClient().getAppId()
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String appId) {
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("status", 0);
                            obj.put("appId", appId);

                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.APP_ID, obj.toString());
                        } catch (JSONException e) {
                            toTrace(e.getMessage());
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("status", -1);
                    obj.put("msg", e.getMessage());

                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.APP_ID, obj.toString());
                } catch (JSONException ee) {
                    toTrace(ee.getMessage());
                }
            }
        });
    }

    // Same pattern as Games_getAppId, sent on ACC_NAME.
    private void Games_getCurrentAccountName() {
        getGamesClient().getCurrentAccountName()
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String accountName) {
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("status", 0);
                            obj.put("accountName", accountName);

                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ACC_NAME, obj.toString());
                        } catch (JSONException e) {
                            toTrace(e.getMessage());
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("status", -1);
                    obj.put("msg", e.getMessage());

                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ACC_NAME, obj.toString());
                } catch (JSONException ee) {
                    toTrace(ee.getMessage());
                }
            }
        });
    }

    // The window's close returns through RC_SETTINGS, and a failure sends a bare message.
    private void Games_getSettingsIntent() {
        getGamesClient().getSettingsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        _activity.startActivityForResult(intent, ExConsts.RC_SETTINGS);
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SETTINGS_WINDOW_FAILURE, e.getMessage());
            }
        });
    }

    private void Games_setGravityForPopups(Integer g) {
        // Reset to TOP first, so any code other than 1 or 2 falls back to TOP. For example, g = 2
        // applies BOTTOM | CENTER_HORIZONTAL.
        _gravity = Gravity.TOP;
        if (g == 1) {
            _gravity = Gravity.CENTER;
        } else if (g == 2) {
            _gravity = Gravity.BOTTOM;
        }

        // Applied at once, and kept in _gravity so that toConnect applies it again after a
        // reconnect.
        getGamesClient().setGravityForPopups(_gravity | Gravity.CENTER_HORIZONTAL);
    }

    // Creates an ImageManager from _activity on each call and hands it the URI together with an
    // ImageLoader built from the destination and key. The loader is the listener ImageManager
    // reports to, and loading completes asynchronously after this method returns.
    private void loadImg(Uri $uri, String $destination, String $key) {
        ImageLoader imgLoader = new ImageLoader($destination, $key);
        ImageManager imageManager = ImageManager.create(_activity);
        imageManager.loadImage(imgLoader, $uri);
        toTrace("start loading: " + $destination);
    }

    // Reads the three auto-match keys from the criteria bundle. Without criteria, each key is set
    // to -1.
    private JSONObject convertRoomToJsonObject(Room room) {
        JSONObject roomObj = new JSONObject();
        try {
            if(room.getAutoMatchCriteria() != null) {
                roomObj.put("max_automatch_players", room.getAutoMatchCriteria().get("max_automatch_players"));
                roomObj.put("min_automatch_players", room.getAutoMatchCriteria().get("min_automatch_players"));
                roomObj.put("exclusive_bit_mask", room.getAutoMatchCriteria().get("exclusive_bit_mask"));
            } else {
                roomObj.put("max_automatch_players", -1);
                roomObj.put("min_automatch_players", -1);
                roomObj.put("exclusive_bit_mask", -1);
            }
            roomObj.put("autoMatchWaitEstimateSeconds", room.getAutoMatchWaitEstimateSeconds());
            roomObj.put("creationTimestamp", room.getCreationTimestamp());
            roomObj.put("creatorId", room.getCreatorId());
            roomObj.put("description", room.getDescription());
            roomObj.put("roomId", room.getRoomId());
            roomObj.put("participantIds", new JSONArray(room.getParticipantIds()));
            roomObj.put("variant", room.getVariant());
        } catch (JSONException e) {
            toTrace(e.getMessage());
        }

        return roomObj;
    }

    // Nests the game and the inviter through the shared converters. Used for pushed, inbox and
    // activation-hint invitations alike.
    public JSONObject convertInvitationToJson(Invitation $inv) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("availableAutoMatchSlots", $inv.getAvailableAutoMatchSlots());
            obj.put("creationTimestamp", $inv.getCreationTimestamp());
            obj.put("gameMetadata", convertGameMetadataToJson($inv.getGame()));
            obj.put("id", $inv.getInvitationId());
            obj.put("invitationType", $inv.getInvitationType());
            obj.put("inviter", convertParticipantToJson($inv.getInviter()));
            obj.put("variant", $inv.getVariant());

        } catch (JSONException ee) {
            toTrace(ee.getMessage());
        }
        return obj;
    }

    // Builds the small match payload of status plus an optional id. For example, (null, -1) gives
    // {"status":-1}, and ("m1", 0) gives {"status":0,"matchId":"m1"}.
    public JSONObject matchToJsonObject(String $matchId, int $matchStatus) {
        JSONObject finalObj = new JSONObject();
        try {
            finalObj.put("status", $matchStatus);
            if ($matchId != null) finalObj.put("matchId", $matchId);
        } catch (JSONException ee) {
            toTrace(ee.getMessage());
        }
        return finalObj;
    }

    public JSONObject convertEventToJson(Event $event) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("description", $event.getDescription());
            obj.put("eventId", $event.getEventId());
            obj.put("formattedValue", $event.getFormattedValue());
            // The icon Uri is put as an object, so it serializes through its string form instead
            // of the three-part object convertUriToJson builds.
            obj.put("iconImageUri", $event.getIconImageUri());
            obj.put("name", $event.getName());
            obj.put("value", $event.getValue());
            obj.put("isVisible", $event.isVisible());
        } catch (JSONException ee) {
            toTrace(ee.getMessage());
        }

        return obj;
    }

    // Same three level fields as convertPlayerLevelToJson, in a different key order.
    private JSONObject levelToJsonObject(PlayerLevel $level) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("levelNumber", $level.getLevelNumber());
            obj.put("minXp", $level.getMinXp());
            obj.put("maxXp", $level.getMaxXp());
        } catch (JSONException ee) {
            toTrace(ee.getMessage());
        }
        return obj;
    }

    // Announces the start, opens or creates the named snapshot under the given conflict policy,
    // then either reports a conflict or writes the content and metadata and commits. A conflict
    // ends this call with SNAPSHOT_SAVE_CONFLICTED and no SNAPSHOT_SAVE_ENDED; AS3 then settles it
    // with snapshot_resolveConflict.
    private void snapshot_save(String $name, String $content, Bitmap $coverImg, String $description, long $progressValue, long $PlayedTime, int $conflictPolicy) {
        // The STARTED payload is the bare snapshot name.
        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_SAVE_STARTED, $name);

        conflictedResult = null;

        // true creates the snapshot when no save with that name exists yet.
        getSnapshotsClient().open($name, true, $conflictPolicy)
                .addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> result) {

                        // The conflict is kept for snapshot_resolveConflict, and both versions are
                        // sent with their decoded content so AS3 can choose between them or merge
                        // them.
                        if (result.isConflict()) {
                            conflictedResult = result.getConflict();

                            Snapshot serverSnapshot = conflictedResult.getSnapshot();
                            Snapshot conflictingSnapshot = conflictedResult.getConflictingSnapshot();
                            String conflictId = conflictedResult.getConflictId();

                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("serverSnapshot", convertSnapshotToJson(serverSnapshot));
                                obj.put("conflictingSnapshot", convertSnapshotToJson(conflictingSnapshot));
                                obj.put("conflictId", conflictId);
                            } catch (JSONException e) {
                                toTrace(e.getMessage());
                            }

                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_SAVE_CONFLICTED, obj.toString());
                        } else {

                            // No conflict: the opened snapshot is written and committed.
                            Snapshot resultSnapshot = result.getData();

                            if (resultSnapshot != null) {
                                // getBytes() without a charset uses the platform default, which is
                                // UTF-8 on Android.
                                resultSnapshot.getSnapshotContents().writeBytes($content.getBytes());

                                SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();

                                if ($coverImg != null) {
                                    builder.setCoverImage($coverImg);
                                }

                                // The description is set every time, even when empty.
                                builder.setDescription($description);
                                // -1 or less keeps the stored value, so AS3 passes -1 to leave
                                // progress or played time unchanged.
                                if ($progressValue > -1) {
                                    builder.setProgressValue($progressValue);
                                }
                                if ($PlayedTime > -1) {
                                    builder.setPlayedTimeMillis($PlayedTime);
                                }

                                // Commit the operation
                                SnapshotMetadataChange metadataChange = builder.build();
                                // Commits content and metadata together. Only this commit's
                                // outcome produces SNAPSHOT_SAVE_ENDED.
                                getSnapshotsClient().commitAndClose(resultSnapshot, metadataChange)
                                        .addOnSuccessListener(new OnSuccessListener<SnapshotMetadata>() {
                                            @Override
                                            public void onSuccess(SnapshotMetadata snapshotMetadata) {
                                                try {
                                                    JSONObject obj = new JSONObject();
                                                    obj.put("status", 0);
                                                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_SAVE_ENDED, obj.toString());
                                                } catch (JSONException e) {
                                                    toTrace(e.getMessage());
                                                }

                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        try {
                                            JSONObject obj = new JSONObject();
                                            obj.put("status", -1);
                                            obj.put("msg", e.getMessage());
                                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_SAVE_ENDED, obj.toString());
                                        } catch (JSONException ee) {
                                            toTrace(ee.getMessage());
                                        }
                                    }
                                });
                            } else {
                                // An open that yields neither a conflict nor data is reported as a
                                // failed save.
                                try {
                                    JSONObject obj = new JSONObject();
                                    obj.put("status", -1);
                                    obj.put("msg", "snapshot is null");
                                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_SAVE_ENDED, obj.toString());
                                } catch (JSONException e) {
                                    toTrace(e.getMessage());
                                }
                            }
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("status", -1);
                    obj.put("msg", e.getMessage());
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_SAVE_ENDED, obj.toString());
                } catch (JSONException ee) {
                    toTrace(ee.getMessage());
                }
            }
        });
    }

    // call the magical load method
    private void snapshot_load(final String $name){
        // Announces the start with the bare name, then opens with create set and a fixed policy
        // value of 3. The snapshot from getData() is sent under "snapshot".
        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_LOAD_STARTED, $name);
        conflictedResult = null;

        Task<SnapshotsClient.DataOrConflict<Snapshot>> task = getSnapshotsClient().open($name, true, 3);

        task.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
            @Override
            public void onSuccess(SnapshotsClient.DataOrConflict <Snapshot> snapshotDataOrConflict) {
                try{
                    JSONObject obj = new JSONObject();
                    obj.put("status", 0);
                    obj.put("snapshot", convertSnapshotToJson(snapshotDataOrConflict.getData()));

                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_LOAD_ENDED, obj.toString());
                }catch(JSONException e){
                    toTrace(e.getMessage());
                }
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                try{
                    JSONObject obj = new JSONObject();
                    obj.put("status", -1);
                    obj.put("msg", e.getMessage());

                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_LOAD_ENDED, obj.toString());
                }catch(JSONException ee){
                    toTrace(ee.getMessage());
                }
            }
        });
    }

    // cached snapshots should be loaded online when true if not true then cache only.
    private void snapshot_getList(boolean $forceReload){
        // Sends only the unique names of the saved games; forceReload is passed through.
        Task<AnnotatedData<SnapshotMetadataBuffer>> task = getSnapshotsClient().load($forceReload);

        task.addOnSuccessListener(new OnSuccessListener<AnnotatedData <SnapshotMetadataBuffer>>() {
            @Override public void onSuccess(AnnotatedData <SnapshotMetadataBuffer> snapshotMetadataBufferAnnotatedData) {

                SnapshotMetadataBuffer buffer = snapshotMetadataBufferAnnotatedData.get();

                Iterator <SnapshotMetadata> aIterator = buffer.iterator();
                JSONArray arr = new JSONArray();

                while(aIterator.hasNext()){
                    SnapshotMetadata m = aIterator.next();
                    arr.put(m.getUniqueName());
                }

                try{
                    JSONObject obj = new JSONObject();
                    obj.put("status", 0);
                    obj.put("list", arr);

                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_GET_LIST, obj.toString());
                }catch(JSONException e){
                    toTrace(e.getMessage());
                }

                // Released after the names have been copied out.
                buffer.release();
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                try{
                    JSONObject obj = new JSONObject();
                    obj.put("status", -1);
                    obj.put("msg", e.getMessage());

                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_GET_LIST, obj.toString());
                }catch(JSONException ee){
                    toTrace(ee.getMessage());
                }
            }
        });
    }

    // Always announces the start with the conflict id, then continues only when a stored conflict
    // matches that id. Otherwise it ends with a -1 message.
    private void snapshot_resolveConflict(final String $conflictId, final String $finalContent){
        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_CONFLICT_RESOLVING_STARTED, $conflictId);

        // check to see if the present conflict id is the same as the one we wanna resolve
        if(conflictedResult != null) {
            //resovleConflict 4 params: conflictId, snapshotId, updated metadata, final contents
            if(conflictedResult.getConflictId().equals($conflictId)) {
                Snapshot snapshot = conflictedResult.getSnapshot();
                // The id comes from the server-side snapshot of the conflict.
                String snapshotID = snapshot.getMetadata().getSnapshotId();

                SnapshotContents resolutionContent = conflictedResult.getResolutionSnapshotContents();
                // The resolution contents are overwritten with the final text from AS3, encoded
                // with the platform default charset.
                resolutionContent.writeBytes($finalContent.getBytes());

                // EMPTY_CHANGE keeps the snapshot's metadata as it is.
                Task<SnapshotsClient.DataOrConflict<Snapshot>> task = getSnapshotsClient()
                .resolveConflict(conflictedResult.getConflictId(), snapshotID, SnapshotMetadataChange.EMPTY_CHANGE, resolutionContent);

                task.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override public void onSuccess(SnapshotsClient.DataOrConflict <Snapshot> snapshotDataOrConflict) {
                        // Resolving can produce a new conflict. It replaces the stored one and is
                        // reported as SNAPSHOT_SAVE_CONFLICTED, so AS3 resolves again using the
                        // new id.
                        if(snapshotDataOrConflict.isConflict()){
                            conflictedResult = snapshotDataOrConflict.getConflict();
                            Snapshot serverSnapshot = conflictedResult.getSnapshot();
                            Snapshot conflictingSnapshot = conflictedResult.getConflictingSnapshot();
                            String conflictId = conflictedResult.getConflictId();

                            try{
                                JSONObject obj = new JSONObject();
                                obj.put("serverSnapshot", convertSnapshotToJson(serverSnapshot));
                                obj.put("conflictingSnapshot", convertSnapshotToJson(conflictingSnapshot));
                                obj.put("conflictId", conflictId);

                                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_SAVE_CONFLICTED, obj.toString());
                            }catch(JSONException e){
                                toTrace(e.getMessage());
                            }
                        } else {
                            // A clean resolution ends with status 0 only.
                            try{
                                JSONObject obj = new JSONObject();
                                obj.put("status", 0);

                                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_CONFLICT_RESOLVING_ENDED, obj.toString());
                            }catch(JSONException e){
                                toTrace(e.getMessage());
                            }
                        }
                    }
                });

                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        try{
                            JSONObject obj = new JSONObject();
                            obj.put("status", -1);
                            obj.put("msg", e.getMessage());

                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_CONFLICT_RESOLVING_ENDED, obj.toString());
                        }catch(JSONException ee){
                            toTrace(ee.getMessage());
                        }
                    }
                });

            } else {
                // A stale or wrong id is rejected without calling the client.
                try{
                    JSONObject obj = new JSONObject();
                    obj.put("status", -1);
                    obj.put("msg", "Conflict ID does not match!");

                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_CONFLICT_RESOLVING_ENDED, obj.toString());
                }catch(JSONException ee){
                    toTrace(ee.getMessage());
                }
            }
        } else {
            // With no stored conflict, the failure is reported without calling the client.
            try{
                JSONObject obj = new JSONObject();
                obj.put("status", -1);
                obj.put("msg", "no conflict found to resolve!");

                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_CONFLICT_RESOLVING_ENDED, obj.toString());
            }catch(JSONException ee){
                toTrace(ee.getMessage());
            }
        }
    }

    // Opens without create, so a missing name fails instead of making a new save, then deletes by
    // the opened metadata. Every outcome carries the name, and failures carry no message.
    private void snapshot_delete(final String $name){
        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_DELETE_STARTED, $name);

        Task<SnapshotsClient.DataOrConflict<Snapshot>> task1 = getSnapshotsClient().open($name, false);

        task1.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
            @Override public void onSuccess(SnapshotsClient.DataOrConflict <Snapshot> snapshotDataOrConflict) {
                // Deletion targets the metadata of the snapshot that was just opened.
                Task<String> task2 = getSnapshotsClient().delete(snapshotDataOrConflict.getData().getMetadata());

                task2.addOnSuccessListener(new OnSuccessListener <String> () {
                    @Override public void onSuccess(String $snapshotId) {
                        try{
                            JSONObject obj = new JSONObject();
                            obj.put("status", 0);
                            obj.put("name", $name);

                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_DELETE_ENDED, obj.toString());
                        }catch(JSONException e){
                            toTrace(e.getMessage());
                        }
                    }
                });

                task2.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        try{
                            JSONObject obj = new JSONObject();
                            obj.put("status", -1);
                            obj.put("name", $name);

                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_DELETE_ENDED, obj.toString());
                        }catch(JSONException eee){
                            toTrace(eee.getMessage());
                        }
                    }
                });
            }
        });

        task1.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                try{
                    JSONObject obj = new JSONObject();
                    obj.put("status", -1);
                    obj.put("name", $name);

                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_DELETE_ENDED, obj.toString());
                }catch(JSONException ee){
                    toTrace(ee.getMessage());
                }
            }
        });
    }

    //##########################################################################
    //																		  //
    //                           REALTIME MULTIPLAYER                          //
    //																		  //
    //##########################################################################

    /**
     * Convert a participant object to a json object
     *
     * @param participant participant object to convert to a json object
     */
    public JSONObject convertParticipantToJson(Participant participant){
        // Image URIs here are put as objects, so they serialize through their string form. The
        // player is nested only when the participant has one.
        JSONObject obj = new JSONObject();

        try {
            obj.put("displayName", participant.getDisplayName());

            if (participant.getHiResImageUri() != null){
                obj.put("hiResImageUri", participant.getHiResImageUri());
            }

            if (participant.getIconImageUri() != null){
                obj.put("iconImageUri", participant.getIconImageUri());
            }

            obj.put("id", participant.getParticipantId());

            if (participant.getPlayer() != null){
                obj.put("player", convertPlayerToJson(participant.getPlayer()));
            }
        }catch(JSONException e){
            toTrace(e.getMessage());
        }

        return obj;
    }

    /*
    RELIABLE messaging sends a message to the given participant and its delivery is guaranteed.
    The message is sent asynchronously and a callback indicates the success or failure of that message 
    delivery.
    Always use RELIABLE when it is vital for the participant to receive a message.	
    */
    private void sendReliableMsg(String $data, String $roomId, String $recipientParticipantId){
        // prevent sending reliable message if no room is found
        if(_currRoom == null){
            // Checks that a room is tracked and that its id equals $roomId before sending; both
            // failures go out on MESSAGE_SENT_ID.
            try{
                JSONObject obj = new JSONObject();
                obj.put("status", -1);
                obj.put("msg", "_currRoom is null");

                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.MESSAGE_SENT_ID, obj.toString());
            }catch(JSONException e){
                toTrace(e.getMessage());
            }

            return;
        }else{
            if(!_currRoom.getRoomId().equals($roomId)){
                try{
                    JSONObject obj = new JSONObject();
                    obj.put("status", -1);
                    obj.put("msg", "$roomId does not match");

                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.MESSAGE_SENT_ID, obj.toString());
                }catch(JSONException e){
                    toTrace(e.getMessage());
                }

                return;
            }
        }

        // UTF-8 matches the decoding in onRealTimeMessageReceived.
        byte [] $dataBytes = null;
        try {
            $dataBytes = $data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            toTrace(e.getMessage());
        }

        // The Task yields a token, reported on MESSAGE_SENT_ID. The delivery outcome follows later
        // on MESSAGE_SENT through _reliableMsgSentCallback, carrying tokenId.
        Task<Integer> task = getRealTimeClient().sendReliableMessage($dataBytes, $roomId, $recipientParticipantId, _reliableMsgSentCallback);

        task.addOnSuccessListener(new OnSuccessListener<Integer>() {
            @Override public void onSuccess(Integer $token) {
                // Note: $token is an automatically generated identifier assigned to this message by
                // the backend service.
                try{
                    JSONObject obj = new JSONObject();
                    obj.put("status", 0);
                    obj.put("token", $token);

                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.MESSAGE_SENT_ID, obj.toString());
                }catch(JSONException ee){
                    toTrace(ee.getMessage());
                }
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                try{
                    JSONObject obj = new JSONObject();
                    obj.put("status", -1);
                    obj.put("msg", e.getMessage());

                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.MESSAGE_SENT_ID, obj.toString());
                }catch(JSONException ee){
                    toTrace(ee.getMessage());
                }
            }
        });
    }

    /*
    UNRELIABLE messaging sends a message without guaranteeing successful delivery.
    When no recipients are given, the message goes to every other participant in the room.
    Use UNRELIABLE when high performance is important and data is sent regularly so as to make up
    for occasionally missing messages.
    */
    private void sendUnreliableMsg(String $data, String $roomId, List<String> $recipientParticipantIds){
        // The room id is passed to the client as given, and the recipient list alone decides
        // between sending to everyone else and sending to named participants. Both paths report on
        // MESSAGE_UNRELIABLE_SENT.
        byte [] $dataBytes = null;
        try {
            $dataBytes = $data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            toTrace(e.getMessage());
        }

        // Send to every other participant.
        if ($recipientParticipantIds.size() < 1) {
            // An empty list sends to every other participant in the room.
            Task<Void> task = getRealTimeClient().sendUnreliableMessageToOthers($dataBytes, $roomId);

            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override public void onSuccess(Void aVoid) {
                    try{
                        JSONObject obj = new JSONObject();
                        obj.put("status", 0);

                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.MESSAGE_UNRELIABLE_SENT, obj.toString());
                    }catch(JSONException e){
                        toTrace(e.getMessage());
                    }
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override public void onFailure(@NonNull Exception e) {
                    try{
                        JSONObject obj = new JSONObject();
                        obj.put("status", -1);
                        obj.put("msg", e.getMessage());

                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.MESSAGE_UNRELIABLE_SENT, obj.toString());
                    }catch(JSONException ee){
                        toTrace(ee.getMessage());
                    }
                }
            });
        }
        // Send to a specific set of participants
        else {
            // A non-empty list limits delivery to those participant ids.
            Task<Void> task = getRealTimeClient().sendUnreliableMessage($dataBytes, $roomId, $recipientParticipantIds);

            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override public void onSuccess(Void aVoid) {
                    try{
                        JSONObject obj = new JSONObject();
                        obj.put("status", 0);

                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.MESSAGE_UNRELIABLE_SENT, obj.toString());
                    }catch(JSONException e){
                        toTrace(e.getMessage());
                    }
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override public void onFailure(@NonNull Exception e) {
                    try{
                        JSONObject obj = new JSONObject();
                        obj.put("status", -1);
                        obj.put("msg", e.getMessage());

                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.MESSAGE_UNRELIABLE_SENT, obj.toString());
                    }catch(JSONException ee){
                        toTrace(ee.getMessage());
                    }
                }
            });
        }
    }

    //##########################################################################
    //																		  //
    //                                 TURN BASED                              //
    //																		  //
    //##########################################################################

    private TurnBasedMatch verifyMatch(String $matchId){
        // Checks _currMatch first, then scans _matches in order, and returns null when neither
        // holds the id. For example, with _currMatch "m1" and _matches [m2, m3], asking for "m3"
        // returns the scanned m3.
        TurnBasedMatch match;

        // A null _currMatch, or one with a different id, sends the lookup to the list.
        if(_currMatch == null || !_currMatch.getMatchId().equals($matchId)){
            for(int i=0; i<_matches.size(); i++){
                match = _matches.get(i);

                if(match.getMatchId().equals($matchId)){
                    return match;
                }
            }
        }else{
            return _currMatch;
        }

        return null;
    }

    //##########################################################################
    //																		  //
    //                                   HELPERS                               //
    //																		  //
    //##########################################################################

    public void toTrace(String $msg){
        // Forwards to the shared tracing helper, tagged with the ANE name and this class's simple
        // name.
        com.zalvolio.dependency.overrideAir.MyExtension.toTrace(ExConsts.ANE_NAME, this.getClass().getSimpleName(), $msg);
    }

    //##########################################################################
    //																		  //
    //                                   MY ENUMS                              //
    //																		  //
    //##########################################################################
    private enum commands {
        /**
         * Constant names are the command strings sent in args[0], and call() resolves them with
         * valueOf. Renaming a constant breaks the matching AS3 call, while reordering the
         * constants changes nothing.
         */
        isTestVersion,
        init,
        dismiss,
        loadImgFromUri,

        Games_getAppId,
        Games_getCurrentAccountName,
        Games_getSettingsIntent,
        Games_setGravityForPopups,

        GamesMetadata_getCurrentGame,

        notification_clear,
        notification_clearAll,

        achievements_showNativeWindow,
        achievements_load,
        achievements_increment,
        achievements_reveal,
        achievements_setSteps,
        achievements_unlock,

        leaderboards_showNativeWindow,
        leaderboards_showNativeWindowAll,
        leaderboards_submitScore,
        leaderboards_loadCurrentPlayerScore,
        leaderboards_loadMetadata,
        leaderboards_loadPlayerCenteredScores,
        leaderboards_loadMoreScores,
        leaderboards_loadTopScores,

        snapshot_showNativeWindow,
        snapshot_save,
        snapshot_load,
        snapshot_getList,
        snapshot_resolveConflict,
        snapshot_delete,
        snapshot_maxCoverImageSize,
        snapshot_maxDataSize,

        realTime_createRoom,
        realTime_joinRoom,
        showNativeWaitingRoom,
        dismissNativeWaitingRoom,
        room_getStatus,
        room_getParticipantId,
        room_getParticipant,
        room_getParticipantStatus,
        room_getParticipantResult,
        room_isParticipantConnectedToRoom,
        realTime_leaveRoom,
        showNativeWindowInvitePlayers,
        realTime_declineInvitation,
        realTime_dismissInvitation,
        realTime_sendReliableMsg,
        realTime_sendUnreliableMsg,

        invitations_showNativeWindow,
        invitations_load,

        player_get,
        player_loadRecentlyPlayedWithPlayers,
        player_loadMoreRecentlyPlayedWithPlayers,

        playerStats_load,

        turnBasedMatch_canRematch,
        turnBasedMatch_getParticipant,
        turnBasedMatch_getParticipantId,
        turnBasedMatch_getParticipantIds,
        turnBasedMatch_getParticipantStatus,
        turnBasedMatch_availableAutoMatchSlots,
        turnBasedMatch_creationTimestamp,
        turnBasedMatch_creatorId,
        turnBasedMatch_data,
        turnBasedMatch_description,
        turnBasedMatch_descriptionParticipant,
        turnBasedMatch_descriptionParticipantId,
        turnBasedMatch_lastUpdatedTimestamp,
        turnBasedMatch_lastUpdaterId,
        turnBasedMatch_matchNumber,
        turnBasedMatch_pendingParticipantId,
        turnBasedMatch_previousMatchData,
        turnBasedMatch_rematchId,
        turnBasedMatch_status,
        turnBasedMatch_turnStatus,
        turnBasedMatch_variant,
        turnBasedMatch_version,
        turnBasedMatch_isLocallyModified,
        showNativeWindowSelectOpponents,
        turnBasedMatch_createMatch,
        turnBasedMatch_maxMatchDataSize,
        turnBasedMatch_acceptInvitation,
        turnBasedMatch_declineInvitation,
        turnBasedMatch_dismissInvitation,
        turnBasedMatch_cancelMatch,
        turnBasedMatch_dismissMatch,
        turnBasedMatch_finishMatch,
        turnBasedMatch_finishMatchWithData,
        turnBasedMatch_leaveMatchWithNullParticipant,
        turnBasedMatch_leaveMatchWithEmptyParticipant,
        turnBasedMatch_leaveMatchWithParticipant,
        turnBasedMatch_showNativeWindowInbox,
        turnBasedMatch_loadMatch,
        turnBasedMatch_loadMatchesByStatus,
        turnBasedMatch_rematch,
        turnBasedMatch_takeTurn,

        events_increment,
        events_load,
        events_loadByIds
    }
}

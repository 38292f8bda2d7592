package com.zalvolio.gameservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREFunction;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.EventsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.GamesMetadataClient;
import com.google.android.gms.games.InvitationsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.NotificationsClient;
import com.google.android.gms.games.PlayerStatsClient;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.RealTimeMultiplayerClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.TurnBasedMultiplayerClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.realtime.OnRealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import java.io.UnsupportedEncodingException;

import norleRa.ExConsts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges Play Games results, activity lifecycle and real-time messages to the AIR side, mostly as
 * status events with JSON or empty payloads.
 */
public class AirCommand implements FREFunction, ActivityResultCallback, StateChangeCallback, OnRealTimeMessageReceivedListener{
    private Activity _activity;

    /**
     * When true, a closed waiting room reports only WAITING_ROOM_WINDOW_DISMISSED and never
     * WAITING_ROOM_RESULT.
     */
    private boolean _waitingRoomFinishedFromCode = false;

    private Room _currRoom;
    private RoomConfig _joinedRoomConfig;
    /**
     * Set when the app stopping makes it leave the current room, not the player.
     */
    private boolean _isForceLeave = false;

    private TurnBasedMatch _currMatch;

    /**
     * Echoed unchanged in the INVITING_PLAYERS_RESULT payload, so the 0 and -1 defaults show up
     * there if nothing assigns them first.
     */
    private int _invitePlayersBitmask = 0;
    private int _invitePlayersVariant = -1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        toTrace("onActivityResult: " + requestCode + " | " + resultCode);

        // Branches that do not return fall through to the shared result-code block at the end.
        // 4900, 100001, 100002 and 9002 always fall through, as do the OK results of 50000, 50001
        // and 55001.
        if(requestCode == 4900) {
            if(resultCode == Activity.RESULT_CANCELED || resultCode == Activity.RESULT_OK){
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SETTING_WINDOW_DISMISSED, "");
            }
        }

        else if(requestCode == 100001){
            if(resultCode == Activity.RESULT_CANCELED){
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ACHIEVEMENTS_WINDOW_DISMISSED, "");
            }
        }

        else if(requestCode == 100002){
            if(resultCode == Activity.RESULT_CANCELED){
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.LEADERBOARDS_WINDOW_DISMISSED, "");
            }
        }

        else if(requestCode == 9002){
            if(resultCode == Activity.RESULT_OK){
                // get the selected SnapshotMetadata
                if (data.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA")) {
                    SnapshotMetadata snapshotMetadata = data.getParcelableExtra("com.google.android.gms.games.SNAPSHOT_METADATA");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_WINDOW_PICK, convertSnapshotMetadataToJson(snapshotMetadata).toString());
                }
                // the user asked for a new save
                else if (data.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW")) {
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_WINDOW_NEW, "");
                }
            }

            else if(resultCode == Activity.RESULT_CANCELED){
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_WINDOW_DISMISSED, "");
            }
        }

        else if (requestCode == 50002) {
            // The room is stored before the code-driven check below, so _currRoom is updated even
            // when the result itself is suppressed.
            Room room = null;
            if(data != null && data.hasExtra("room")){
                room = data.getParcelableExtra("room");
                _currRoom = room;
            }

            if(_waitingRoomFinishedFromCode){
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.WAITING_ROOM_WINDOW_DISMISSED, "");
                return;
            }

            // Every outcome of this request returns here, so a 10008 result from the waiting room
            // never also reaches the shared ACTIVITY_RESULT_CODES dispatch.
            if(resultCode == Activity.RESULT_OK){
                try {
                    JSONObject obj1 = new JSONObject();
                    obj1.put("status", 0);
                    obj1.put("room", convertRoomToJsonObject(room));
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.WAITING_ROOM_RESULT, obj1.toString());
                } catch (JSONException e) {
                    toTrace(e.getMessage());
                }

            }
            // the user left the room
            else if(resultCode == 10005){
                try {
                    JSONObject obj1 = new JSONObject();
                    obj1.put("status", -1);
                    obj1.put("msg", "RESULT_LEFT_ROOM");
                    if(room != null) obj1.put("room", convertRoomToJsonObject(room));
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.WAITING_ROOM_RESULT, obj1.toString());
                } catch (JSONException e) {
                    toTrace(e.getMessage());
                }
            }
            else if(resultCode == Activity.RESULT_CANCELED){
                try {
                    JSONObject obj1 = new JSONObject();
                    obj1.put("status", -1);
                    obj1.put("msg", "RESULT_CANCELED");
                    if(room != null) obj1.put("room", convertRoomToJsonObject(room));
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.WAITING_ROOM_RESULT, obj1.toString());
                } catch (JSONException e) {
                    toTrace(e.getMessage());
                }
            }
            // the room is invalid
            else if(resultCode == 10008){
                try {
                    JSONObject obj1 = new JSONObject();
                    obj1.put("status", -1);
                    obj1.put("msg", "RESULT_INVALID_ROOM");
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.WAITING_ROOM_RESULT, obj1.toString());
                } catch (JSONException e) {
                    toTrace(e.getMessage());
                }
            }
            return;
        }

        else if(requestCode == 50000){
            if(resultCode == Activity.RESULT_OK){
                try {
                    JSONObject obj1 = new JSONObject();
                    obj1.put("status", 0);
                    // Missing auto-match extras are reported as 0.
                    obj1.put("minAutoMatchPlayers", data.getIntExtra("min_automatch_players", 0));
                    obj1.put("maxAutoMatchPlayers", data.getIntExtra("max_automatch_players", 0));
                    obj1.put("invitees", new JSONArray(data.getStringArrayListExtra("players")));
                    obj1.put("bitmask", _invitePlayersBitmask);
                    obj1.put("variant", _invitePlayersVariant);
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.INVITING_PLAYERS_RESULT, obj1.toString());
                } catch (JSONException e) {
                    toTrace(e.getMessage());
                }

            } else {
                try {
                    JSONObject obj1 = new JSONObject();
                    obj1.put("status", -1);
                    if(resultCode == Activity.RESULT_CANCELED){
                        obj1.put("msg", "RESULT_CANCELED");
                    } else {
                        obj1.put("msg", "resultCode: " + resultCode);
                    }
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.INVITING_PLAYERS_RESULT, obj1.toString());
                } catch (JSONException e) {
                    toTrace(e.getMessage());
                }
                // Only failures return early; an OK result also runs the shared result-code checks
                // below.
                return;
            }
        }

        else if(requestCode == 50001){
            if(resultCode == Activity.RESULT_OK){
                // get the invitation picked from the inbox
                Invitation invitation = data.getExtras().getParcelable("invitation");
                if (invitation != null) {
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.INVITATION_RECEIVED, convertInvitationToJson(invitation).toString());
                }
            }

            else {
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.INVITATION_WINDOW_DISMISSED, "");
                return;
            }
        }

        else if(requestCode == 55001){
            if(resultCode == Activity.RESULT_OK){
                // get the selected match
                TurnBasedMatch match = data.getParcelableExtra("turn_based_match");
                if(match != null){
                    // Kept so later match calls can refer to the same match.
                    _currMatch = match;
                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.TURN_BASED_MATCH_AVAILABLE, matchToJsonObject(_currMatch.getMatchId(), 0).toString());
                }

                else {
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
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.MATCHES_WINDOW_DISMISSED, "");
                return;
            }
        }

        // Shared codes are forwarded to AIR as their decimal string, e.g. a resultCode of 10004
        // sends "10004".
        if(resultCode == 10004){
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ACTIVITY_RESULT_CODES, "10004");
        }

        else if(resultCode == 10001){
            // For 10001 the connection is dropped before AIR hears about it, so listeners already
            // see the disconnected state.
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

    @Override
    public void onActivityStateChanged(AndroidActivityWrapper.ActivityState activityState) {
        switch (activityState){
            // Reconnects on every resume, not only after a STOPPED.
            case RESUMED:
                toTrace("app RESUMED");

                // connect again when the app comes back to the foreground
                toConnect();
                break;

            case STOPPED:
                toTrace("app STOPPED");
                // Leaving must happen before toDisconnect, because leave goes through a client
                // tied to the signed-in account.
                if(_currRoom != null) {
                    getRealTimeClient().leave(_joinedRoomConfig, _currRoom.getRoomId());
                    // The room reference is not cleared here; only the flag records the forced
                    // leave.
                    _isForceLeave = true;
                }
                toDisconnect();
                break;

            default:
                break;

        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
    }


    /**
     * Each getter builds a client from _activity and the account held by the sign-in extension, so
     * both must already be set when called.
     */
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

    private AchievementsClient getAchievmentsClient(){
        return Games.getAchievementsClient(_activity, com.myflashlabs.googlesignin.MyExtension.GOOGLE_ACCOUNT);
    }

    @Override
    public void onRealTimeMessageReceived(RealTimeMessage $message) {
        // The payload is decoded as UTF-8 text. Byte sequences that are not valid UTF-8 are
        // replaced during decoding, so binary payloads do not reach AIR unchanged.
        try {
            JSONObject obj = new JSONObject();
            obj.put("messageData", new String($message.getMessageData(), "UTF-8"));
            obj.put("senderParticipantId", $message.getSenderParticipantId());
            obj.put("isReliable", $message.isReliable());
            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.MESSAGE_RECEIVED, obj.toString());
        } catch (JSONException | UnsupportedEncodingException e) {
            toTrace(e.getMessage());
        }
    }

    /**
     * isDialogCalled becomes true once the dialog is shown, and isDialogClicked once OK is
     * pressed.
     */
    private boolean isDialogCalled = false, isDialogClicked = false;
    private void showTestVersionDialog() {
        // The dialog shows only when there is no demo ANE and this ANE is not registered;
        // otherwise neither flag changes.
        if(!com.zalvolio.dependency.overrideAir.MyExtension.hasAnyDemoAne() && !com.zalvolio.dependency.overrideAir.MyExtension.isAneRegistered(ExConsts.ANE_NAME)){
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);
            dialogBuilder.setTitle("DEMO ANE!");
            dialogBuilder.setMessage("The library '" + ExConsts.ANE_NAME + "' is not registered!");

            // Not cancelable, so the OK button is the only way to close it and the only path that
            // sets isDialogClicked.
            dialogBuilder.setCancelable(false);

            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    isDialogClicked = true;
                }
            });

            AlertDialog myAlert = dialogBuilder.create();
            myAlert.show();

            isDialogCalled = true;
        }
    }
}

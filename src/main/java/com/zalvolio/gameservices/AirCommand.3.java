package com.zalvolio.gameservices;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.realtime.OnRealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.zalvolio.Conversions;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single entry point from AIR. It dispatches on the command name in args[0] and also receives
 * activity results, state changes and real-time room messages.
 */
public class AirCommand implements FREFunction, ActivityResultCallback, StateChangeCallback, OnRealTimeMessageReceivedListener {


    private Activity _activity;
    private boolean isInitCalled = false;
    private Player _currPlayer;
    /**
     * True only while a waiting room close triggered by dismissNativeWaitingRoom is pending, so
     * that close is not taken for the player's own choice.
     */
    private boolean _waitingRoomFinishedFromCode = false;
    /**
     * -1 means no score load has started yet. Together with scoresBuffer it gates
     * leaderboards_loadMoreScores.
     */
    private int scoreLoadCount = -1;
    /** the current room */
    private Room _currRoom = null;
    private LeaderboardScoreBuffer scoresBuffer;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        // Only query commands set a result. Commands that report back asynchronously return null
        // to AIR.
        FREObject result = null;
        // args[0] always holds the command name. The remaining arguments are positional and their
        // meaning depends on the command.
        String command = Conversions.AirToJava_String(args[0]);
        // The activity is refreshed on every call, so helpers always use the context's current
        // activity rather than one saved at startup.
        _activity = context.getActivity();

        toTrace("command = " + command);

        // enum valueOf throws IllegalArgumentException for a name that matches no constant, and
        // NullPointerException for a null name. A command sent from AIR must therefore spell a
        // constant exactly.
        switch (commands.valueOf(command)) {

            case isTestVersion:
                showTestVersionDialog();
                break;
            case init:
                // isInitCalled is true from init until dismiss. It is set before connecting and
                // cleared only after disconnecting.
                isInitCalled = true;
                toConnect();
                break;
            case dismiss:
                toDisconnect();
                isInitCalled = false;
                break;
            case loadImgFromUri:
                // The image URI is built from scheme args[3], authority args[4] and path args[5].
                // args[1] and args[2] go to loadImg unchanged.
                Uri imgUri = (new Uri.Builder())
                        .scheme(Conversions.AirToJava_String(args[3]))
                        .authority(Conversions.AirToJava_String(args[4]))
                        .path(Conversions.AirToJava_String(args[5]))
                        .build();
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
                // The AIR argument order differs from the Java parameter order. The boolean is the
                // last AIR argument here but the first parameter. The same holds for reveal,
                // setSteps, unlock and submitScore.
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
                // More scores can only be loaded after an earlier load has set scoreLoadCount
                // above -1 and kept a buffer. AIR gets true when the request was started and false
                // when there is nothing to continue from.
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
                Bitmap coverImgSave = Conversions.AirToJava_Bitmap(args[4]);
                // A bitmap narrower than 2 pixels is treated as "no cover image" and passed on as
                // null, so AIR can send a 0 or 1 pixel wide bitmap to save without a cover.
                if (coverImgSave.getWidth() < 2) {
                    coverImgSave = null;
                }
                // The two values at args[5] and args[6] arrive as AIR Numbers (doubles) and are
                // truncated toward zero by the cast, e.g. 1234.9 becomes 1234. The description at
                // args[3] comes after the cover image at args[4] in AIR order but before it in the
                // Java call.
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
                realTime_createRoom(Conversions.AirToJava_Integer(args[1]), Conversions.AirToJava_Integer(args[2]), Conversions.AirToJava_Integer(args[3]), Conversions.AirToJava_Integer(args[4]), Conversions.AirToJava_Array_Type_String(args[5]));
                break;
            case realTime_joinRoom:
                realTime_joinRoom(Conversions.AirToJava_String(args[1]));
                break;
            case showNativeWaitingRoom:
                showNativeWaitingRoom(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_Integer(args[2]));
                break;
            case dismissNativeWaitingRoom:
                // The flag is raised before the activity is closed, because closing it delivers an
                // activity result, and the flag is the only way to tell a close from code apart
                // from one by the user. finishActivity only closes an activity that was started
                // for result with this same request code, so it must match the code used to launch
                // the waiting room.
                _waitingRoomFinishedFromCode = true;
                _activity.finishActivity(50002);
                break;
            case room_getStatus:
                // Only one room is tracked, so an id for any other room cannot be answered. -1000
                // is also the failure value of room_getParticipantStatus, which lets AIR tell a
                // failure from a real status.
                if(Conversions.AirToJava_String(args[1]).equals(_currRoom.getRoomId()))
                {
                    result = Conversions.JavaToAir_Integer(_currRoom.getStatus());
                }else {
                    // if we are on the wrong room return a value of -1000
                    result = Conversions.JavaToAir_Integer(-1000);
                }
                break;
            case room_getParticipantId:
                result = Conversions.JavaToAir_String(room_getParticipantId(Conversions.AirToJava_String(args[1])));
                break;
            case room_getParticipant:
                result = Conversions.JavaToAir_String(room_getParticipant(Conversions.AirToJava_String(args[1])));
                break;
            case room_getParticipantStatus:
                result = Conversions.JavaToAir_Integer(room_getParticipantStatus(Conversions.AirToJava_String(args[1])));
                break;
            case room_getParticipantResult:
                result = Conversions.JavaToAir_String(room_getParticipantResult(Conversions.AirToJava_String(args[1])));
                break;
            case room_isParticipantConnectedToRoom:
                result = Conversions.JavaToAir_Boolean(room_isParticipantConnectedToRoom(Conversions.AirToJava_String(args[1])));
                break;
            case realTime_leaveRoom:
                realTime_leaveRoom(Conversions.AirToJava_String(args[1]));
                break;
            case showNativeWindowInvitePlayers:
                // The third argument is always true when the window is opened from AIR. The same
                // holds for showNativeWindowSelectOpponents.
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
                // Returns the player kept in _currPlayer as a JSON string.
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
                showNativeWindowSelectOpponents(Conversions.AirToJava_Integer(args[1]), Conversions.AirToJava_Integer(args[2]), true, Conversions.AirToJava_Integer(args[3]), Conversions.AirToJava_Integer(args[4]));
                break;
            case turnBasedMatch_acceptInvitation:
                turnBasedMatch_acceptInvitation(Conversions.AirToJava_String(args[1]));
                break;
            case turnBasedMatch_createMatch:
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
                turnBasedMatch_loadMatchesByStatus(Conversions.AirToJava_Integer(args[1]), Conversions.AirToJava_Array_Type_Integer(args[2]));
                break;
            case turnBasedMatch_rematch:
                turnBasedMatch_rematch(Conversions.AirToJava_String(args[1]));
                break;
            case turnBasedMatch_takeTurn:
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
        return result;
    }

    /**
     * Returns false instead of throwing when the room rejects the lookup with
     * IllegalStateException. The other room_ helpers fall back in the same way, with "" for
     * strings and -1000 for status.
     */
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

    /**
     * A failed put is only traced, so the returned object may lack the keys that follow the
     * failure. Keys: result, placing, participantId.
     */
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

    /**
     * -1000 is returned when the room throws IllegalStateException, matching the wrong-room value
     * of room_getStatus.
     */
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

    /**
     * A null participant id is mapped to "" so AIR always receives a string.
     */
    private String room_getParticipantId(String $playerId)
    {
        String p = _currRoom.getParticipantId($playerId);
        return p == null ? "" : p;
    }


}

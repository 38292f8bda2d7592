package com.zalvolio.gameservices;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREFunction;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.realtime.OnRealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import norleRa.ExConsts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns ActionScript requests into turn-based client calls. Every result is sent back
 * asynchronously through MyExtension.AS3_CONTEXT. Most events carry matchToJsonObject, with a null
 * id and -1 on failure.
 */
public class AirCommand implements FREFunction, ActivityResultCallback, StateChangeCallback, OnRealTimeMessageReceivedListener {

    private Activity _activity;

    // <!-- Turn-based multiplayer
    private TurnBasedMatch _currMatch = null;
    /**
     * Filled only by loadMatchesByStatus, which replaces its contents on every successful load.
     */
    private List<TurnBasedMatch> _matches = new ArrayList<>();
    /**
     * Refers to this instance. Inside the anonymous listeners, _holder._currMatch is the same
     * field as AirCommand.this._currMatch.
     */
    private AirCommand _holder = this;

    /**
     * Sends the caller's move for one match. $matchData is sent as UTF-8 bytes. $results is a JSON
     * array of objects with "participantId", "result" and "placing". On success the returned match
     * becomes _currMatch and TURN_BASED_MATCH_UPDATE is sent with status 0. On failure the same
     * event is sent with a null id and -1.
     */
    private void turnBasedMatch_takeTurn(String $matchId, String $matchData, String $results, String $participantId) {
        byte[] bytes = null;
        ParticipantResult result = null;
        ArrayList<ParticipantResult> participantResults = new ArrayList<>();

        try {
            // The size limit from getMaxMatchDataSize counts these bytes, not characters. For
            // example, "héllo" is 5 characters but 6 UTF-8 bytes.
            bytes = $matchData.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            toTrace(e.getMessage());
        }

        // A parse error stops the loop but keeps the entries already added. With three entries
        // where the second lacks "placing", only the first is kept, so the list has size 1 and the
        // overload with results is still used below.
        try {
            JSONArray arrr = new JSONArray($results);
            JSONObject obj;
            for (int i=0; i<arrr.length(); i++){
                obj = arrr.getJSONObject(i);
                result = new ParticipantResult(obj.getString("participantId"), obj.getInt("result"), obj.getInt("placing"));
                participantResults.add(result);
            }
        } catch (JSONException e) {
            toTrace(e.getMessage());
        }

        // With no parsed results, the overload without results is called. An empty or unparsable
        // $results therefore still takes the turn rather than failing.
        if(participantResults.size() > 0) {
            getTurnBasedClient().takeTurn($matchId, bytes, $participantId, participantResults)
                    .addOnSuccessListener(new OnSuccessListener<TurnBasedMatch>() {
                        @Override
                        public void onSuccess(TurnBasedMatch turnBasedMatch) {
                            // _currMatch changes only on success. A failed call leaves the
                            // previous match in place.
                            _holder._currMatch = turnBasedMatch;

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
        } else {
            getTurnBasedClient().takeTurn($matchId, bytes, $participantId)
                    .addOnSuccessListener(new OnSuccessListener<TurnBasedMatch>() {
                        @Override
                        public void onSuccess(TurnBasedMatch turnBasedMatch) {
                            _holder._currMatch = turnBasedMatch;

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

    /**
     * Requests a rematch of a finished match. The result shares TURN_BASED_MATCH_AVAILABLE with
     * create and accept. On success it sends the new match's status instead of 0.
     */
    private void turnBasedMatch_rematch(String $matchId) {
        getTurnBasedClient().rematch($matchId)
                .addOnSuccessListener(new OnSuccessListener<TurnBasedMatch>() {
                    @Override
                    public void onSuccess(TurnBasedMatch turnBasedMatch) {
                        _holder._currMatch = turnBasedMatch;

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

    /**
     * Loads the player's matches filtered by the given turn statuses. It replaces _matches with
     * every match returned, in the order completed, my turn, their turn. Example payload:
     * {"status":0,"data":{"completedMatches":["a"],"myTurnMatches":[],"theirTurnMatches":["b","c"]}}.
     */
    private void turnBasedMatch_loadMatchesByStatus(Integer $invitationSortOrder, ArrayList<Integer> $matchTurnStatuses) {
        getTurnBasedClient().loadMatchesByStatus($invitationSortOrder.intValue(), convertArrayToPrimitiveIntegers($matchTurnStatuses))
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<LoadMatchesResponse>>() {
                    @Override
                    public void onSuccess(AnnotatedData<LoadMatchesResponse> loadMatchesResponseAnnotatedData) {
                        // The list is cleared first so it holds only the matches from this load,
                        // not from earlier ones.
                        _matches.clear();
                        JSONObject finalObj = new JSONObject();
                        JSONObject dataObj = new JSONObject();
                        JSONArray completedMatchesArr = new JSONArray();
                        JSONArray myTurnMatchesArr = new JSONArray();
                        JSONArray theirTurnMatchesArr = new JSONArray();

                        // The empty arrays are attached to dataObj before they are filled. The
                        // later put calls on the arrays still appear in finalObj, because the
                        // objects hold references to them, not copies.
                        try{
                            finalObj.put("status", 0);
                            finalObj.put("data", dataObj);
                            dataObj.put("completedMatches", completedMatchesArr);
                            dataObj.put("myTurnMatches", myTurnMatchesArr);
                            dataObj.put("theirTurnMatches", theirTurnMatchesArr);
                        } catch(JSONException e){
                            toTrace(e.getMessage());
                        }

                        // Any of the three buffers may be null. That category is then sent as an
                        // empty array and adds nothing to _matches.
                        TurnBasedMatchBuffer completedMatchesBuff = loadMatchesResponseAnnotatedData.get().getCompletedMatches();
                        TurnBasedMatchBuffer myTurnMatchesBuff = loadMatchesResponseAnnotatedData.get().getMyTurnMatches();
                        TurnBasedMatchBuffer theirTurnMatchesBuff = loadMatchesResponseAnnotatedData.get().getTheirTurnMatches();

                        if(completedMatchesBuff != null){
                            TurnBasedMatch m;
                            for(Iterator<TurnBasedMatch> i = completedMatchesBuff.iterator(); i.hasNext();){
                                m = i.next();
                                _matches.add(m);
                                completedMatchesArr.put(m.getMatchId());
                            }

                            // Each buffer is released once its ids have been copied into the JSON
                            // array.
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
                        // On failure only {"status":-1} is sent, with no "data" key.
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

    private void turnBasedMatch_loadMatch(String $matchId) {
        getTurnBasedClient().loadMatch($matchId)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<TurnBasedMatch>>() {
                    @Override
                    public void onSuccess(AnnotatedData<TurnBasedMatch> turnBasedMatchAnnotatedData) {
                        // The loaded match becomes _currMatch. TURN_BASED_MATCH_LOAD then reports
                        // its id with status 0.
                        _holder._currMatch = turnBasedMatchAnnotatedData.get();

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

    private void turnBasedMatch_showNativeWindowInbox(){
        // launch the inbox to show all pending turn-based games (request code 55001):
        getTurnBasedClient().getInboxIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        // Any handler of the inbox result must match on this same request code.
                        _activity.startActivityForResult(intent, 55001);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Only failure to get the intent is reported here, and the payload is the
                        // exception message, not JSON.
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                                ExConsts.TURNBASED_WINDOW_INBOX_INTENT_FAILURE,
                                e.getMessage()
                        );
                    }
                });
    }

    /**
     * Leaves during the caller's turn, handing the turn to $participantId. The task yields Void,
     * so the success event echoes the $matchId passed in, which is why it is final.
     */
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

    /**
     * Leaves with plain leaveMatch and no participant. It reports on the same
     * TURN_BASED_MATCH_LEAVE event as the other two leave methods.
     */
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

    /**
     * Calls leaveMatchDuringTurn with a null next participant. The success event echoes the
     * caller's $matchId.
     */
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

    /**
     * Unlike takeTurn, this always passes the results list, even when it is empty or only partly
     * parsed. $results follows the same JSON shape as in takeTurn.
     */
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

        getTurnBasedClient().finishMatch($matchId, bytes, participantResults)
                .addOnSuccessListener(new OnSuccessListener<TurnBasedMatch>() {
                    @Override
                    public void onSuccess(TurnBasedMatch turnBasedMatch) {
                        _holder._currMatch = turnBasedMatch;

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

    /**
     * Finishes the match without sending new data or results. It reports on
     * TURN_BASED_MATCH_UPDATE like takeTurn.
     */
    private void turnBasedMatch_finishMatch(String $matchId) {
        getTurnBasedClient().finishMatch($matchId)
                .addOnSuccessListener(new OnSuccessListener<TurnBasedMatch>() {
                    @Override
                    public void onSuccess(TurnBasedMatch turnBasedMatch) {
                        _holder._currMatch = turnBasedMatch;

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

    /**
     * This event carries a bare "0" or "-1" string, not a JSON object.
     */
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

    /**
     * On success the id reported is the one returned by the task, not the argument.
     */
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

    /**
     * The result is reported as a bare "0" or "-1" string.
     */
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

    /**
     * The result is reported as a bare "0" or "-1" string.
     */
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

    /**
     * Accepting joins the match, so the result is reported like a newly created match: the match's
     * status on success, -1 on failure.
     */
    private void turnBasedMatch_acceptInvitation(String $invitationId) {
        getTurnBasedClient().acceptInvitation($invitationId)
                .addOnSuccessListener(new OnSuccessListener<TurnBasedMatch>() {
                    @Override
                    public void onSuccess(TurnBasedMatch turnBasedMatch) {
                        _holder._currMatch = turnBasedMatch;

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

    /**
     * Reports the byte limit for match data as a decimal string, for example "131072".
     */
    private void turnBasedMatch_maxMatchDataSize(){
        getTurnBasedClient().getMaxMatchDataSize().addOnCompleteListener(new OnCompleteListener<Integer>() {
            @Override
            public void onComplete(@NonNull Task<Integer> task) {
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(
                        ExConsts.MAX_MATCH_DATA_SIZE,
                        "" + String.valueOf(task.getResult())
                );
            }
        });
    }

    /**
     * Creates a match and makes it _currMatch. Every boxed argument is unboxed or read, so none
     * may be null. Auto-match criteria are set only when both $minPlayers and $maxPlayers are
     * above 0. Invited players are added only when the list is not empty. The variant is always
     * set.
     */
    private void turnBasedMatch_createMatch(Integer $minPlayers, Integer $maxPlayers, Integer $bitmask, Integer $variant, ArrayList<String> $playersToInvite){
        TurnBasedMatchConfig.Builder matchBuilder = TurnBasedMatchConfig.builder();

        toTrace("$minPlayers: " + $minPlayers);
        toTrace("$maxPlayers: " + $maxPlayers);
        toTrace("$bitmask: " + $bitmask);
        toTrace("$variant: " + $variant);

        // With either bound at 0 or below, the match relies on invited players alone.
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
                        _holder._currMatch = turnBasedMatch;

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
}

package com.zalvolio.gameservices;
import android.support.annotation.NonNull;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREFunction;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.OnRealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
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
 * Bridges AIR calls to the Play Games clients. Every asynchronous result goes back to AS3 as a
 * status event whose payload is a JSON string with "status" 0 on success or -1 on failure, plus
 * "msg" where an error text exists. When a payload cannot be built, the JSONException is only
 * traced and no event is sent, so AS3 may see a STARTED event with no matching ENDED.
 */
@SuppressWarnings({"unused", "WeakerAccess", "FieldCanBeLocal"})
	public class AirCommand implements FREFunction, ActivityResultCallback, StateChangeCallback, OnRealTimeMessageReceivedListener {
		/*
        ##########
        VARIABLES
        ##########
         */
		// Holds the current realtime room obj.
		private Room _currRoom = null;
		private TurnBasedMatch _currMatch = null;
		// Pending snapshot conflict. It is set only when a resolve returns a new conflict and
		// cleared when a load starts. snapshot_resolveConflict acts only while it is non-null and
		// its id equals the one passed in.
		private SnapshotsClient.SnapshotConflict conflictedResult;

        // Known turn-based matches, searched by verifyMatch when the id is not that of _currMatch.
        private List <TurnBasedMatch> _matches = new ArrayList <TurnBasedMatch> ();
		
		// call the magical load method
		private void snapshot_load(final String $name){
			MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_LOAD_STARTED, $name);
			// Clearing here drops any conflict left from an earlier resolve, so a resolve
			// requested after this load starts reports "no conflict found to resolve!".
			conflictedResult = null;

			// Passing true creates the snapshot when none with this name exists, so loading a new
			// name succeeds instead of failing.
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
			// true asks the server; false lets the client answer from its cache.
			Task<AnnotatedData<SnapshotMetadataBuffer>> task = getSnapshotsClient().load($forceReload);

			task.addOnSuccessListener(new OnSuccessListener<AnnotatedData <SnapshotMetadataBuffer>>() {
				@Override public void onSuccess(AnnotatedData <SnapshotMetadataBuffer> snapshotMetadataBufferAnnotatedData) {

					SnapshotMetadataBuffer buffer = snapshotMetadataBufferAnnotatedData.get();

					Iterator <SnapshotMetadata> aIterator = buffer.iterator();
					JSONArray arr = new JSONArray();

					while(aIterator.hasNext()){
						SnapshotMetadata m = aIterator.next();
						// Only unique names are reported, in buffer order; an empty buffer yields
						// an empty "list".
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

					// The metadata entries are read from this buffer, so every unique name must be
					// copied into arr before release. Release still runs when building the JSON
					// fails, since the catch does not rethrow.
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

		private void snapshot_resolveConflict(final String $conflictId, final String $finalContent){
			MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_CONFLICT_RESOLVING_STARTED, $conflictId);

			// check to see if the present conflict id is the same as the one we wanna resolve
			if(conflictedResult != null) {
				//resovleConflict 4 params: conflictId, snapshotId, updated metadata, final contents
				if(conflictedResult.getConflictId().equals($conflictId)) {
					// The snapshot id comes from the stored conflict's server snapshot. Metadata
					// is left unchanged through EMPTY_CHANGE, and only the contents are replaced
					// by $finalContent.
					Snapshot snapshot = conflictedResult.getSnapshot();
					String snapshotID = snapshot.getMetadata().getSnapshotId();

					SnapshotContents resolutionContent = conflictedResult.getResolutionSnapshotContents();
					// Encodes with the platform default charset, whereas the realtime senders
					// encode as UTF-8.
					resolutionContent.writeBytes($finalContent.getBytes());

					Task<SnapshotsClient.DataOrConflict<Snapshot>> task = getSnapshotsClient()
					.resolveConflict(conflictedResult.getConflictId(), snapshotID, SnapshotMetadataChange.EMPTY_CHANGE, resolutionContent);

					task.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
						@Override public void onSuccess(SnapshotsClient.DataOrConflict <Snapshot> snapshotDataOrConflict) {
							// Resolving can itself come back conflicted. The new conflict replaces
							// the stored one, so the next resolve must pass this new conflictId.
							// AS3 then gets SNAPSHOT_SAVE_CONFLICTED instead of
							// SNAPSHOT_CONFLICT_RESOLVING_ENDED.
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
					// Mismatched id: nothing is sent to the server and the stored conflict is
					// kept, so a retry with the right id can still succeed.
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

		private void snapshot_delete(final String $name){
			MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_DELETE_STARTED, $name);

			// createIfNotFound is false, so an unknown name fails here and reports status -1
			// instead of creating a snapshot only to delete it.
			Task<SnapshotsClient.DataOrConflict<Snapshot>> task1 = getSnapshotsClient().open($name, false);

			task1.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
				@Override public void onSuccess(SnapshotsClient.DataOrConflict <Snapshot> snapshotDataOrConflict) {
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
								// Delete failures carry "name" but no "msg", unlike the other
								// snapshot failures.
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
			// Image URIs and the player are added only when non-null, so AS3 must treat those keys
			// as optional. On a JSONException the partly filled object is still returned.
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
				// The id must equal that of _currRoom exactly. Both guard failures are reported on
				// MESSAGE_SENT_ID with status -1, and nothing is sent.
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

			// Every Java platform must support UTF-8, so this catch cannot be reached in practice
			// and never leaves the bytes null.
			byte [] $dataBytes = null;
			try {
				$dataBytes = $data.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				toTrace(e.getMessage());
			}

			// Task success only means the message was accepted and given a token. The same token
			// identifies this message in the sent callback, so AS3 can match the two.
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
			// Unlike sendReliableMsg, there is no check against _currRoom; $roomId goes straight
			// to the client. $recipientParticipantIds must not be null, since size() is called on
			// it.
			byte [] $dataBytes = null;
			try {
				$dataBytes = $data.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				toTrace(e.getMessage());
			}

			// Send to every other participant.
			if ($recipientParticipantIds.size() < 1) {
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
			TurnBasedMatch match;

			// _currMatch is tried first. Any other id is looked up in _matches in list order, and
			// the first equal match id wins. _currMatch itself is found by a different id only if
			// it is also in _matches. Returns null when neither holds the id, so callers must
			// check.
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
			// Fully qualified because an unqualified MyExtension here names the class in this
			// package that supplies AS3_CONTEXT.
			com.zalvolio.dependency.overrideAir.MyExtension.toTrace(ExConsts.ANE_NAME, this.getClass().getSimpleName(), $msg);
		}
		
		//##########################################################################
        //																		  //
        //                                   MY ENUMS                              //
        //																		  //
        //##########################################################################
        private enum commands {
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

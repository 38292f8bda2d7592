package com.zalvolio.gameservices;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.WindowManager;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREFunction;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.OnRealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import java.util.ArrayList;
import java.util.Iterator;

import norleRa.ExConsts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges AIR extension calls to the Google Play Games clients. Results go back to ActionScript as
 * async status events on MyExtension.AS3_CONTEXT, mostly as JSON with "status" 0 on success or -1
 * with "msg" on failure.
 */
public class AirCommand implements FREFunction, ActivityResultCallback, StateChangeCallback,
		OnRealTimeMessageReceivedListener {
	private Activity _activity;

	/**
	 * Reset to false each time the waiting room window is opened.
	 */
	private boolean _waitingRoomFinishedFromCode = false;

	// Room where the currently active game is taking place; null if we're
	// not playing.
	private Room _currRoom = null;

	/**
	 * Config from the latest join or create call. realTime_leaveRoom passes it back to leave(), so
	 * it must describe the room being left.
	 */
	private RoomConfig _joinedRoomConfig = null;

	/**
	 * Hold the values given when a select-opponents window opened, for use once its result comes
	 * back. They stay at 0 and -1 until such a window opens successfully.
	 */
	private int _invitePlayersBitmask = 0;
	private int _invitePlayersVariant = -1;

	/**
	 * Inside anonymous listeners, "this" is the listener, so this field reaches the enclosing
	 * AirCommand.
	 */
	private AirCommand _holder = this;

	private void showNativeWindowSelectOpponents(Integer $minPlayers, Integer $maxPlayers, boolean $automatch, final Integer $bitmask, final Integer $variant) {
		getTurnBasedClient().getSelectOpponentsIntent($minPlayers, $maxPlayers, $automatch).addOnSuccessListener(new OnSuccessListener<Intent>() {
			@Override
			public void onSuccess(Intent intent) {
				// Stored before the window starts so the values are in place when the result
				// arrives. If the intent request fails, the previous values stay.
				_invitePlayersBitmask = $bitmask;
				_invitePlayersVariant = $variant;
				// Both select-opponents windows use request code 50000, so the code alone does not
				// tell a turn-based result from a real-time one.
				_activity.startActivityForResult(intent, 50000);
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				// This failure sends the raw exception message, not the JSON status object used by
				// most other failures.
				MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.TURNBASED_WINDOW_SELECT_OPPONENTS_INTENT_FAILURE, e.getMessage());
			}
		});
	}

	/**
	 * Each turnBasedMatch_ getter falls back to a neutral value when verifyMatch finds no match:
	 * false, 0, 0L, "" or an empty list. Callers cannot tell a missing match from a real zero or
	 * empty value.
	 */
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
			// Decodes the bytes with the platform default charset.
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

	private String turnBasedMatch_data(String $matchId) {
		final TurnBasedMatch match = verifyMatch($matchId);
		if(match != null && match.getData() != null) {
			// Decodes the bytes with the platform default charset. Null data gives "".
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

	private int turnBasedMatch_getParticipantStatus(String $matchId, String $participantId) {
		final TurnBasedMatch match = verifyMatch($matchId);
		if(match != null) {
			return match.getParticipantStatus($participantId);
		}
		// -1 marks an unknown match here, while other int getters use 0.
		return -1;
	}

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

	/**
	 * Sends INVITATION_LOAD_RESULT either way. On success "data" is an array of converted
	 * invitations, which is empty when there are none.
	 */
	private void invitations_load(Integer $sortOrder) {
		getInvitationsClient().loadInvitations($sortOrder).addOnSuccessListener(new OnSuccessListener<AnnotatedData<InvitationBuffer>>() {
			@Override public void onSuccess(AnnotatedData<InvitationBuffer> invitationBufferAnnotatedData) {
				final InvitationBuffer aBuffer = invitationBufferAnnotatedData.get();
				final Iterator<Invitation> iterator = aBuffer.iterator();
				try {
					final Iterator<Invitation> aIterator = iterator;
					final JSONObject finalObj = new JSONObject();
					final JSONArray arr = new JSONArray();
					while (aIterator.hasNext()) {
						Invitation inv = aIterator.next();
						arr.put(_holder.convertInvitationToJson(inv));
					}

					finalObj.put("status", 0);
					finalObj.put("data", arr);

					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.INVITATION_LOAD_RESULT, finalObj.toString());

				} catch (JSONException e) {
					toTrace(e.getMessage());
				}
				// Placed after the try so the buffer is released even when building the JSON
				// throws JSONException.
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

	private void invitations_showNativeWindow() {
		getInvitationsClient().getInvitationInboxIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
			@Override
			public void onSuccess(Intent intent) {
				// Request code 50001 identifies the inbox result and must differ from the other
				// window codes.
				_activity.startActivityForResult(intent, 50001);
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

	/**
	 * Dismiss and decline only trace their outcome. Nothing is dispatched to ActionScript.
	 */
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

	private void showNativeWindowInvitePlayers(Integer $minP, Integer $maxP, boolean $automatchPlayer, final Integer $bitMask, final Integer $variant) {
		getRealTimeClient().getSelectOpponentsIntent($minP, $maxP, $automatchPlayer)
				.addOnSuccessListener(new OnSuccessListener<Intent>() {
					@Override
					public void onSuccess(Intent intent) {
						_invitePlayersBitmask = $bitMask;
						_invitePlayersVariant = $variant;
						_activity.startActivityForResult(intent, 50000);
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

	private void realTime_leaveRoom(final String $roomId) {
		// Cleared first, so the keep-screen-on flag set by join or create is dropped even when
		// there is no room or leave fails.
		_activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(_currRoom != null) {
			// Only failure dispatches REAL_TIME_ROOM_LEFT from here, with the roomId included.
			// Success is only traced.
			getRealTimeClient().leave(_joinedRoomConfig, $roomId).addOnSuccessListener(new OnSuccessListener<Void>() {
				@Override
				public void onSuccess(Void aVoid) {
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

	private void showNativeWaitingRoom(String $roomId, Integer $minPlayers) {
		// Reset before any check, so it starts false even when the window fails to open.
		_waitingRoomFinishedFromCode = false;
		// Negative counts are clamped, so -3 becomes 0.
		if($minPlayers < 0) {
			$minPlayers = 0;
		}

		// The window opens only for the current room. A null room or a different id each dispatch
		// WAITING_ROOM_WINDOW_FAILURE with their own "msg".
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
			getRealTimeClient().getWaitingRoomIntent(_currRoom, $minPlayers)
					.addOnSuccessListener(new OnSuccessListener<Intent>() {
						@Override
						public void onSuccess(Intent intent) {
							// Request code 50002 identifies the waiting-room result.
							_activity.startActivityForResult(intent, 50002);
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

	private void realTime_joinRoom(String $invitationId) {
		// This object receives real-time messages through the listener it implements.
		final RoomConfig.Builder roomBuilder = RoomConfig.builder(_roomUpdateCallback);
		roomBuilder.setOnMessageReceivedListener(this);
		roomBuilder.setRoomStatusUpdateCallback(_roomStatusUpdateCallback);
		// Accepting an invitation always uses variant -1. realTime_createRoom passes the caller's
		// variant instead.
		roomBuilder.setVariant(-1);
		roomBuilder.setInvitationIdToAccept($invitationId);

		// Kept in a field because realTime_leaveRoom needs the same config.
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

		// Set right after the request is issued, whatever its outcome. realTime_leaveRoom clears
		// it.
		_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * $playersToInvite must not be null, because size() is called on it.
	 */
	private void realTime_createRoom(Integer $minP, Integer $maxP, Integer $bitMask, Integer $variant, ArrayList<String> $playersToInvite) {
		final RoomConfig.Builder roomBuilder = RoomConfig.builder(_roomUpdateCallback);
		roomBuilder.setOnMessageReceivedListener(this);
		roomBuilder.setRoomStatusUpdateCallback(_roomStatusUpdateCallback);

		toTrace("minP: " + $minP + "maxP: " + $maxP + "bitMask: " + $bitMask);
		toTrace("variant: " + $variant);
		// Auto-match criteria are added only when both bounds are positive. For example, 1 and 3
		// adds them, while 0 and 3 creates an invite-only room.
		if($minP > 0 && $maxP > 0) {
			roomBuilder.setAutoMatchCriteria(RoomConfig.createAutoMatchCriteria($minP, $maxP, $bitMask));
		}
		roomBuilder.setVariant($variant);
		// An empty list adds no invitees.
		if($playersToInvite.size() > 0) {
			roomBuilder.addPlayersToInvite($playersToInvite);
		}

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

		_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void snapshot_maxDataSize() {
		getSnapshotsClient().getMaxDataSize().addOnSuccessListener(new OnSuccessListener<Integer>() {
			@Override
			public void onSuccess(Integer $size) {
				try {
					final JSONObject obj = new JSONObject();
					obj.put("status", 0);
					// On success "size" carries the limit reported by the snapshots client.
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

	private void snapshot_showNativeWindow(String $title, Boolean $allowAddButton, Boolean $allowDelete, Integer $maxSnapshots) {
		// Success starts the picker with request code 9002. Failure sends the raw exception
		// message rather than JSON.
		getSnapshotsClient().getSelectSnapshotIntent($title, $allowAddButton, $allowDelete, $maxSnapshots).addOnSuccessListener(new OnSuccessListener<Intent>() {
			@Override
			public void onSuccess(Intent intent) {
				_activity.startActivityForResult(intent, 9002);
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_WINDOW_FAILURE, e.getMessage());
			}
		});
	}

}

package com.zalvolio.gameservices;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREFunction;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.games.multiplayer.realtime.OnRealTimeMessageReceivedListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import java.util.Iterator;

import norleRa.ExConsts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges leaderboard and achievement calls to the AIR side. Each async call ends in one status
 * event whose JSON has "status" 0 with its payload, or -1 with "msg". A JSONException is only
 * traced, so in that case no event is sent.
 */
public class AirCommand implements FREFunction, ActivityResultCallback, StateChangeCallback, OnRealTimeMessageReceivedListener {

	private LeaderboardScoreBuffer scoresBuffer;
	/**
	 * Stays -1 until a top or player-centered load sets it. loadMoreScores passes it on as the
	 * page size.
	 */
	private int scoreLoadCount = -1;

	private Activity _activity;

	/**
	 * The anonymous listeners write through this reference. A buffer stored in a success callback
	 * therefore lands on this instance, where loadMoreScores reads it.
	 */
	private AirCommand _holder = this;

	private void leaderboards_loadTopScores(String $leaderboardId, Integer $timeSpan, Integer $collection, Integer $scoreLoadCount, Boolean $forceReload) {
		// Saved so loadMoreScores asks for pages of the same size as this first load.
		scoreLoadCount = $scoreLoadCount;
		getLeaderboardsClient().loadTopScores($leaderboardId, $timeSpan, $collection, scoreLoadCount, $forceReload).addOnSuccessListener(
				new OnSuccessListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
					@Override
					public void onSuccess(AnnotatedData<LeaderboardsClient.LeaderboardScores> leaderboardScoresAnnotatedData) {
						// Replaces the shared buffer. The next loadMoreScores call pages relative
						// to this result.
						_holder.scoresBuffer = leaderboardScoresAnnotatedData.get().getScores();
						Iterator<LeaderboardScore> iterator = _holder.scoresBuffer.iterator();
						try {

							Iterator<LeaderboardScore> aIterator = iterator;
							JSONObject finalObj = new JSONObject();

							JSONArray arr = new JSONArray();
							while (aIterator.hasNext()) {
								arr.put(convertScoreToJson(aIterator.next()));
							}

							finalObj.put("status", 0);
							finalObj.put("data", arr);
							// An empty buffer still yields status 0 with an empty "data" array.
							MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.LEADERBOARDS_LOAD_SCORES_RESULT, finalObj.toString());

						} catch (JSONException e) {
							toTrace(e.getMessage());
						}
						// Released only after every entry has been converted, since buffer entries
						// cannot be read once released. It sits outside the try, so a
						// JSONException does not skip it.
						_holder.scoresBuffer.release();

					}

				}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						try {
							JSONObject finalObj = new JSONObject();
							finalObj.put("status", -1);
							finalObj.put("msg", e.getMessage());
							// All three score loads share this event, so the listener cannot tell
							// which query failed from the payload.
							MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.LEADERBOARDS_LOAD_SCORES_RESULT, finalObj.toString());
						} catch (JSONException ee) {
							toTrace(ee.getMessage());
						}
					}
				});
	}

	private void leaderboards_loadMoreScores(Integer $pageDirection) {
		// Pages from whatever buffer and count the last top or player-centered success left in the
		// fields. A later success replaces both, so paging follows the newest query.
		getLeaderboardsClient().loadMoreScores(scoresBuffer , scoreLoadCount , $pageDirection
		).addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
			@Override
			public void onSuccess(AnnotatedData<LeaderboardsClient.LeaderboardScores> leaderboardScoresAnnotatedData) {
				// Becomes the anchor for the next loadMoreScores call, so repeated paging moves on
				// from the latest page.
				_holder.scoresBuffer = leaderboardScoresAnnotatedData.get().getScores();
				Iterator<LeaderboardScore> iterator = _holder.scoresBuffer.iterator();
				try {

					Iterator<LeaderboardScore> aIterator = iterator;
					JSONObject finalObj = new JSONObject();

					JSONArray arr = new JSONArray();
					// Putting status before filling the array changes nothing in the output, since
					// the array is attached by reference below.
					finalObj.put("status", 0);
					while (aIterator.hasNext()) {
						arr.put(convertScoreToJson(aIterator.next()));
					}

					finalObj.put("data", arr);
					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.LEADERBOARDS_LOAD_SCORES_RESULT, finalObj.toString());

				} catch (JSONException e) {
					toTrace(e.getMessage());
				}
				// Released after conversion and outside the try, so a JSONException still frees
				// it.
				_holder.scoresBuffer.release();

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

	private void leaderboards_loadPlayerCenteredScores(String $leaderboardId, Integer $timeSpan, Integer $collection, Integer $scoreLoadCount, Boolean $forceReload) {
		// Saved so loadMoreScores asks for pages of the same size as this first load.
		scoreLoadCount = $scoreLoadCount;
		getLeaderboardsClient().loadPlayerCenteredScores($leaderboardId, $timeSpan, $collection, scoreLoadCount, $forceReload).addOnSuccessListener(
				new OnSuccessListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
					@Override
					public void onSuccess(AnnotatedData<LeaderboardsClient.LeaderboardScores> leaderboardScoresAnnotatedData) {
						_holder.scoresBuffer = leaderboardScoresAnnotatedData.get().getScores();
						Iterator<LeaderboardScore> iterator = _holder.scoresBuffer.iterator();
						try {

							Iterator<LeaderboardScore> aIterator = iterator;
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
						// Released after conversion and outside the try, so a JSONException still
						// frees it.
						_holder.scoresBuffer.release();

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
		// An empty id selects the overload that loads every leaderboard. The id must not be null,
		// because length() is called on it.
		if($leaderboardId.length() > 0) {
			getLeaderboardsClient().loadLeaderboardMetadata($leaderboardId, $forceReload).addOnSuccessListener(
					new OnSuccessListener<AnnotatedData<Leaderboard>>() {
						@Override
						public void onSuccess(AnnotatedData<Leaderboard> leaderboardAnnotatedData) {
							try {
								JSONObject finalObj = new JSONObject();
								JSONArray arr = new JSONArray();

								// The single leaderboard is wrapped in a one-element array. That
								// way both branches dispatch the same "data" array shape on the
								// same event.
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
							Iterator<Leaderboard> iterator = aBuffer.iterator();
							try {
								Iterator<Leaderboard> aIterator = iterator;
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

							// Released after the loop, once all leaderboards are converted, and
							// outside the try.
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

	private void leaderboards_loadCurrentPlayerScore(String $leaderboardId, Integer $timeSpan, Integer $collection) {
		getLeaderboardsClient().loadCurrentPlayerLeaderboardScore($leaderboardId, $timeSpan, 0
		).addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
			@Override
			public void onSuccess(AnnotatedData<LeaderboardScore> leaderboardScoreAnnotatedData) {
				try {
					JSONObject obj = new JSONObject();
					LeaderboardScore score = leaderboardScoreAnnotatedData.get();

					// Success with no score still reports status -1 on the same event. The
					// listener therefore always gets exactly one result.
					if(score != null) {
						obj.put("status", 0);
						// Echoes the requested id so the listener can match the reply to its
						// request. The success payload carries no id of its own.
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

	/**
	 * Optional fields (the two image URIs and the tag) are left out when null rather than sent as
	 * null. On a JSONException the partly filled object is still returned.
	 */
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

			// Milliseconds since the epoch, as returned by the library.
			obj.put("timestamp", score.getTimestampMillis());

		} catch (JSONException e) {
			toTrace(e.getMessage());
		}

		return obj;
	}

	/**
	 * Only the immediate path reports back, on LEADERBOARDS_SUBMIT_SCORE_RESULT. The failure
	 * payload carries the requested id because no submission data exists then.
	 */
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

			// Fire-and-forget: no result event is dispatched on this path, success or failure.
			getLeaderboardsClient().submitScore($leaderboardId, $rawScore, $metadata);

		}

	}

	/**
	 * A null result gives an empty object. The time-span key is still present in the submit
	 * result, just without fields.
	 */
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

	private void leaderboards_showNativeWindowAll() {
		getLeaderboardsClient().getAllLeaderboardsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
			@Override
			public void onSuccess(Intent intent) {
				// request code of the leaderboards UI
				_activity.startActivityForResult(intent, 100002);
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				try {
					JSONObject obj = new JSONObject();
					obj.put("status", -1);
					obj.put("msg", e.getMessage());
					// "ALL" marks a failure of the all-leaderboards window, so the listener can
					// tell it from a single-board failure on the same event.
					obj.put("leaderboardId", "ALL");
					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.LEADERBOARDS_WINDOW_FAILURE, obj.toString());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		});
	}

	/**
	 * Failures are reported with the requested id so the listener knows which board's window did
	 * not open.
	 */
	private void leaderboards_showNativeWindow(final String $leaderboardId, Integer $timeSpan, Integer $collection) {
		getLeaderboardsClient().getLeaderboardIntent($leaderboardId, $timeSpan).addOnSuccessListener(new OnSuccessListener<Intent>() {
			@Override
			public void onSuccess(Intent intent) {
				// request code of the leaderboards UI
				_activity.startActivityForResult(intent, 100002);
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

	/**
	 * Only the immediate path dispatches ACHIEVEMENT_UPDATE_RESULT. On success isUnlocked is
	 * always true.
	 */
	private void achievements_unlock(Boolean $immediate, final String $achievementId) {
		if ($immediate) {
			getAchievmentsClient().unlockImmediate($achievementId).addOnSuccessListener(new OnSuccessListener<Void>() {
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
			// Fire-and-forget: no event is dispatched for this path.
			getAchievmentsClient().unlock($achievementId);
		}
	}

	private void achievements_setSteps(Boolean $immediate, final String $achievementId, final Integer $numSteps) {
		if ($immediate) {
			// The Boolean delivered on success says whether the achievement is now unlocked, and
			// it is passed on as isUnlocked.
			getAchievmentsClient().setStepsImmediate($achievementId, $numSteps).addOnSuccessListener(new OnSuccessListener<Boolean>() {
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
			// Fire-and-forget: no event is dispatched, so the caller never learns whether the
			// steps unlocked the achievement.
			getAchievmentsClient().setSteps($achievementId, $numSteps);
		}
	}

}

package com.zalvolio.gameservices;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREFunction;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Game;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.PlayerLevel;
import com.google.android.gms.games.PlayerLevelInfo;
import com.google.android.gms.games.event.Event;
import com.google.android.gms.games.event.EventBuffer;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.realtime.OnRealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import java.util.ArrayList;
import java.util.Iterator;

import norleRa.ExConsts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * bridge between the AS3 context and the game services clients. Each async result is sent back
 * with dispatchStatusEventAsync as a JSON string, usually {"status":0,...} on success or
 * {"status":-1,"msg":...} on failure.
 */
public class AirCommand implements FREFunction, ActivityResultCallback, StateChangeCallback, OnRealTimeMessageReceivedListener {
    private boolean isInitCalled = false;
    // reference to this instance, used from inside the listeners
    private AirCommand _holder = this;

    private Activity _activity;
    private Player _currPlayer;
    /**
     * holds the turn-based match picked up from the activation hint.
     */
    private TurnBasedMatch _currMatch = null;

    /**
     * vertical edge for game popups. It is combined with CENTER_HORIZONTAL in toConnect.
     */
    private int _gravity = Gravity.TOP;

    /**
     * success and failure both answer with NOTIFICATION_CLEAR_RESULT. Only "status" tells them
     * apart.
     */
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

    /**
     * this shares NOTIFICATION_CLEAR_RESULT with notification_clearAll, so the listener cannot
     * tell which call a result belongs to.
     */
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

    private void GamesMetadata_getCurrentGame() {
        getGamesMetadataClient().getCurrentGame()
                .addOnSuccessListener(new OnSuccessListener<Game>() {
                    @Override
                    public void onSuccess(Game game) {
                        JSONObject obj = new JSONObject();

                        // a null game is reported as a failure (status -1) under the same event
                        // code, not as an empty success.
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

    /**
     * optional URIs and categories are left out when null, so the AS3 side must treat those keys
     * as possibly absent. A JSONException mid-way returns the fields written so far.
     */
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

    private void playerStats_load(Boolean $forceReload) {
        getPlayerStatsClient().loadPlayerStats($forceReload)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<PlayerStats>>() {
                    @Override
                    public void onSuccess(AnnotatedData<PlayerStats> playerStatsAnnotatedData) {
                        JSONObject obj = new JSONObject();

                        try {
                            obj.put("status", 0);
                            // the stats object is nested under "stats", next to "status".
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

    private JSONObject convertPlayerStatsToJson(PlayerStats $playerStats) {
        JSONObject obj = new JSONObject();
        try {
            // the float getters widen to put(String, double), and org.json rejects NaN and
            // infinite values with a JSONException. One such value skips every later field, and
            // the partly filled object is still returned.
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

                        // the JSON is built before release because the Player entries are read out
                        // of the buffer, which must not be touched after release.
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.MORE_RECENT_PLAYED_WITH_PLAYERS, arr.toString());

                        // release the buffer if above is successful
                        buffer.release();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // on failure an empty array is dispatched under the same event code as
                        // success, so the AS3 side sees "[]" for both an error and no players. The
                        // message is only traced.
                        toTrace("player_loadMoreRecentlyPlayedWithPlayers: " + e.getMessage());
                        JSONArray arr = new JSONArray();
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.MORE_RECENT_PLAYED_WITH_PLAYERS, arr.toString());
                    }
                });
    }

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
                        // same contract as the "more" variant: failure looks like an empty result,
                        // with only the trace carrying the message.
                        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.RECENT_PLAYED_WITH_PLAYERS, arr.toString());
                    }
                });
    }

    private void toConnect() {
        // while isInitCalled is false, connect and disconnect are silent no-ops with no event
        // dispatched.
        if (isInitCalled) {
            if (com.myflashlabs.googlesignin.MyExtension.GOOGLE_ACCOUNT == null) {
                // the CONNECT_FAILURE payload is a plain message string, not JSON. The
                // CONNECT_SUCCESS payload is the player JSON.
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.CONNECT_FAILURE,
                        "GOOGLE_ACCOUNT is missing, use GoogleSignIn ANE and login the user first");
            } else {
                getInvitationsClient().registerInvitationCallback(_invitationCallback);
                getTurnBasedClient().registerTurnBasedMatchUpdateCallback(_turnBasedMatchUpdateCallback);

                // only the first connect after construction or toDisconnect fetches the player and
                // dispatches CONNECT_SUCCESS. Later calls re-register both callbacks and dispatch
                // nothing.
                if (_currPlayer == null) {
                    getPlayersClient().getCurrentPlayer()
                            .addOnSuccessListener(new OnSuccessListener<Player>() {
                                @Override
                                public void onSuccess(Player player) {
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

                                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.CONNECT_SUCCESS, convertPlayerToJson(_currPlayer).toString());

                                    // the activation hint is read only after CONNECT_SUCCESS is
                                    // queued, so any invitation, match or snapshot events it
                                    // produces follow the connect event.
                                    getActivationHint();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.CONNECT_FAILURE, e.getMessage());
                                }
                            });
                }
            }
        }
    }

    private void toDisconnect() {
        if (isInitCalled) {
            if (com.myflashlabs.googlesignin.MyExtension.GOOGLE_ACCOUNT == null) {
                // do nothing
            } else {
                // these must be the same callback instances that toConnect registered, or
                // unregistering has no effect.
                getInvitationsClient().unregisterInvitationCallback(_invitationCallback);
                getTurnBasedClient().unregisterTurnBasedMatchUpdateCallback(_turnBasedMatchUpdateCallback);
                // clearing the cached player makes the next toConnect fetch the player and
                // dispatch CONNECT_SUCCESS again.
                _currPlayer = null;
            }
        }
    }

    /**
     * only authority, path and scheme are carried over. Any query or fragment of the URI is
     * dropped. Every conversion is also traced.
     */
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

    /**
     * $level must not be null. It is dereferenced without a check.
     */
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

    private JSONObject convertPlayerLevelInfoToJson(PlayerLevelInfo $level) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("currentXpTotal", $level.getCurrentXpTotal());
            obj.put("lastLevelUpTimestamp", $level.getLastLevelUpTimestamp());
            obj.put("isMaxLevel", $level.isMaxLevel());

            // both levels are passed on unchecked, so a null current or next level throws out of
            // convertPlayerLevelToJson.
            obj.put("currentLevel", convertPlayerLevelToJson($level.getCurrentLevel()));
            obj.put("nextLevel", convertPlayerLevelToJson($level.getNextLevel()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * optional images, level info and title are omitted when null. The key names (hiResImgUri,
     * iconImgUri, id) differ from those in the game metadata JSON, and the AS3 side reads them by
     * these exact names.
     */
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
            // the "lastPlayedTimestamp" key holds the last-played-with timestamp.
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

    private void getActivationHint() {
        /*
         * dispatches the invitation, turn based match or snapshot found in the activation hint, if any.
         * */
        getGamesClient().getActivationHint()
                .addOnSuccessListener(new OnSuccessListener<Bundle>() {
                    @Override
                    public void onSuccess(Bundle bundle) {
                        // a null bundle means no activation hint and dispatches nothing. The three
                        // keys are checked independently, so one hint can produce up to three
                        // events.
                        if (bundle != null) {
                            Invitation invitation = bundle.getParcelable("invitation");

                            if (invitation != null) {
                                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.INVITATION_RECEIVED, convertInvitationToJson(invitation).toString());
                            }

                            TurnBasedMatch turnBasedMatch = bundle.getParcelable("turn_based_match");
                            if (turnBasedMatch != null) {
                                // a hinted match replaces whatever match was held before.
                                _currMatch = turnBasedMatch;
                                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.TURN_BASED_MATCH_AVAILABLE, matchToJsonObject(_currMatch.getMatchId(), 0).toString());
                            }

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
                        // a failed hint lookup is only traced and nothing reaches the AS3 side.
                        toTrace("getActivationHint onFailure: " + e.getMessage());
                    }
                });
    }

    /**
     * $forceReload is unboxed when passed on, so it must not be null.
     */
    private void events_loadByIds(Boolean $forceReload, ArrayList<String> $eventIds) {
        String[] eventIds = new String[$eventIds.size()];
        eventIds = $eventIds.toArray(eventIds);
        // the exact-size array is filled in place by toArray. An empty list sends a zero-length id
        // array, and a null list throws before any request is made.
        getEventsClient().loadByIds($forceReload, eventIds)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<EventBuffer>>() {
                    @Override
                    public void onSuccess(AnnotatedData<EventBuffer> eventBufferAnnotatedData) {
                        final EventBuffer aBuffer = eventBufferAnnotatedData.get();
                        final Iterator<Event> iterator = aBuffer.iterator();
                        Event event;
                        try {
                            Iterator<Event> aIterator = iterator;

                            JSONObject finalObj = new JSONObject();
                            JSONArray arr = new JSONArray();

                            while (aIterator.hasNext()) {
                                event = aIterator.next();
                                arr.put(_holder.convertEventToJson(event));
                            }

                            finalObj.put("data", arr);
                            finalObj.put("status", 0);

                            // the payload is {"status":0,"data":[...]} with one entry per event,
                            // in buffer order.
                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.EVENTS_LOAD_RESULT, finalObj.toString());
                        } catch (JSONException e) {
                            _holder.toTrace(e.getMessage());
                        }

                        // release comes after the dispatch because the events are read from the
                        // buffer while the JSON is built.
                        aBuffer.release();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        try {
                            JSONObject finalObj = new JSONObject();
                            // the failure payload has no "data" key, only status and msg.
                            finalObj.put("status", -1);
                            finalObj.put("msg", e.getMessage());

                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.EVENTS_LOAD_RESULT, finalObj.toString());
                        } catch (JSONException ee) {
                            _holder.toTrace(ee.getMessage());
                        }
                    }
                });
    }

    private void events_load(Boolean $forceReload) {
        getEventsClient().load($forceReload)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<EventBuffer>>() {
                    @Override
                    public void onSuccess(AnnotatedData<EventBuffer> eventBufferAnnotatedData) {
                        final EventBuffer aBuffer = eventBufferAnnotatedData.get();
                        final Iterator<Event> iterator = aBuffer.iterator();
                        Event event;
                        try {
                            Iterator<Event> aIterator = iterator;

                            JSONObject finalObj = new JSONObject();
                            JSONArray arr = new JSONArray();

                            while (aIterator.hasNext()) {
                                event = aIterator.next();
                                arr.put(_holder.convertEventToJson(event));
                            }

                            finalObj.put("status", 0);
                            finalObj.put("data", arr);

                            // events_load and events_loadByIds answer with the same event code and
                            // payload shape, so overlapping requests cannot be told apart by the
                            // listener.
                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.EVENTS_LOAD_RESULT, finalObj.toString());
                        } catch (JSONException e) {
                            _holder.toTrace(e.getMessage());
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
                            _holder.toTrace(ee.getMessage());
                        }
                    }
                });
    }

    private void events_increment(String $eventId, Integer $amount) {
        // fire-and-forget: no result event is dispatched, and a failure of the increment is not
        // reported.
        getEventsClient().increment($eventId, $amount);
    }

}

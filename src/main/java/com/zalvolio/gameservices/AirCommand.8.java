package com.zalvolio.gameservices;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.Gravity;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREFunction;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.PlayerLevel;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.event.Event;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.realtime.OnRealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import norleRa.ExConsts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges AIR calls to the Play Games clients. Results go back to ActionScript as JSON strings
 * through MyExtension.AS3_CONTEXT, where "status" is 0 on success and -1 on failure, with "msg"
 * holding the exception message.
 */
public class AirCommand implements FREFunction, ActivityResultCallback, StateChangeCallback, OnRealTimeMessageReceivedListener {

    private Activity _activity;
    private int _gravity = Gravity.TOP;
    /**
     * Set only by snapshot_save when opening a snapshot returns a conflict.
     */
    private SnapshotsClient.SnapshotConflict conflictedResult;

    /**
     * Unboxes in list order. An empty list gives an empty array, and a null element throws on
     * intValue.
     */
    private int[] convertArrayToPrimitiveIntegers(List<Integer> integers) {
        int[] ret = new int[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        for (int i = 0; i < ret.length; i++) {
            ret[i] = iterator.next().intValue();
        }
        toTrace("convertArrayToPrimitiveIntegers = " + ret);
        return ret;
    }

    /**
     * Cover image URI and device name are left out when null. A JSONException is only traced, so
     * the object returned may hold just the keys put before the failure.
     */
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

    /**
     * Decodes with the platform default charset, the same one snapshot_save uses to encode, so
     * text round-trips on one device. On IOException the exception message is returned in place of
     * the content, so callers always get a string. The contents are closed on both paths.
     */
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

    /**
     * Always dispatches ACHIEVEMENT_LOAD_RESULT: status 0 with a "data" array on success, or
     * status -1 with "msg" on failure. $forceReload is passed straight to the client.
     */
    private void achievements_load(Boolean $forceReload) {
        getAchievmentsClient().load($forceReload)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
                    @Override
                    public void onSuccess(AnnotatedData<AchievementBuffer> achievementBufferAnnotatedData) {

                        AchievementBuffer aBuffer = achievementBufferAnnotatedData.get();

                        Iterator<Achievement> aIterator = aBuffer.iterator();

                        JSONObject finalObj = new JSONObject();
                        try {
                            finalObj.put("status", 0);
                        } catch (JSONException e) {
                            toTrace(e.getMessage());
                        }

                        JSONArray arr = new JSONArray();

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
                                // Step counts exist only for incremental achievements; other types
                                // get -1 for both counts.
                                if (ach.getType() == Achievement.TYPE_INCREMENTAL) {
                                    obj.put("currentSteps", ach.getCurrentSteps());
                                    obj.put("totalSteps", ach.getTotalSteps());
                                    obj.put("formattedCurrentSteps", ach.getFormattedCurrentSteps());
                                    obj.put("formattedTotalSteps", ach.getFormattedTotalSteps());
                                } else {
                                    obj.put("currentSteps", -1);
                                    obj.put("totalSteps", -1);
                                    // Android's JSONObject.put with a null value removes the key
                                    // rather than storing JSON null, so non-incremental
                                    // achievements carry no formatted step keys at all. Only the
                                    // numeric step fields get the -1 marker.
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

                        // Every field has already been copied into JSON strings, so releasing the
                        // buffer after the dispatch cannot affect the event payload.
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

    /**
     * The native window is started with request code 100001. Only a failure to get its intent is
     * reported, as ACHIEVEMENTS_WINDOW_FAILURE with the bare message rather than JSON.
     */
    private void achievements_showNativeWindow() {
        getAchievmentsClient().getAchievementsIntent()
                .addOnCompleteListener(new OnCompleteListener<Intent>() {
                    @Override
                    public void onComplete(@NonNull Task<Intent> task) {
                        // failures are reported by the failure listener below
                        if (task.isSuccessful()) {
                            _activity.startActivityForResult(task.getResult(), 100001);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.ACHIEVEMENTS_WINDOW_FAILURE, e.getMessage());
            }
        });
    }

    /**
     * Only the immediate form reports back, with ACHIEVEMENT_UPDATE_RESULT. The non-immediate form
     * sends no event on success or failure. The id is final so both listeners can echo it.
     */
    private void achievements_increment(Boolean $immediate, final String $achievementId, Integer $numSteps) {
        if ($immediate) {
            getAchievmentsClient().incrementImmediate($achievementId, $numSteps)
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
            getAchievmentsClient().increment($achievementId, $numSteps);
        }
    }

    /**
     * Same reporting rules as achievements_increment: only the immediate form dispatches
     * ACHIEVEMENT_UPDATE_RESULT.
     */
    private void achievements_reveal(Boolean $immediate, final String $achievementId) {
        if ($immediate) {
            getAchievmentsClient().revealImmediate($achievementId)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {

                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("status", 0);
                                obj.put("id", $achievementId);
                                // Revealing never unlocks, so success always reports isUnlocked
                                // false.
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
            getAchievmentsClient().reveal($achievementId);
        }
    }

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

    /**
     * Same pattern as the achievements window, with request code 4900 and SETTINGS_WINDOW_FAILURE
     * carrying the raw message.
     */
    private void Games_getSettingsIntent() {
        getGamesClient().getSettingsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        _activity.startActivityForResult(intent, 4900);
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SETTINGS_WINDOW_FAILURE, e.getMessage());
            }
        });
    }

    /**
     * Maps 1 to CENTER and 2 to BOTTOM; any other value falls back to TOP. The result is always
     * combined with CENTER_HORIZONTAL, so for example 2 becomes BOTTOM | CENTER_HORIZONTAL. A null
     * g throws on unboxing.
     */
    private void Games_setGravityForPopups(Integer g) {
        _gravity = Gravity.TOP;
        if (g == 1) {
            _gravity = Gravity.CENTER;
        } else if (g == 2) {
            _gravity = Gravity.BOTTOM;
        }

        getGamesClient().setGravityForPopups(_gravity | Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Loading is asynchronous; the trace only marks the request. A new ImageManager is created on
     * each call.
     */
    private void loadImg(Uri $uri, String $destination, String $key) {
        ImageLoader _imgLoader = new ImageLoader($destination, $key);
        ImageManager _imageManager = ImageManager.create(_activity);
        _imageManager.loadImage(_imgLoader, $uri);
        toTrace("start loading: " + $destination);
    }

    /**
     * The auto-match criteria are absent for rooms without auto-matching; all three fields are
     * then -1. If the criteria exist but lack a key, get returns null and put leaves that key out.
     */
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
            // The participant id list is wrapped so it serializes as a JSON array.
            roomObj.put("participantIds", new JSONArray(room.getParticipantIds()));
            roomObj.put("variant", room.getVariant());
        } catch (JSONException e) {
            toTrace(e.getMessage());
        }

        return roomObj;
    }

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

    /**
     * matchId is left out when null, so only "status" is sent.
     */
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
            obj.put("iconImageUri", $event.getIconImageUri());
            obj.put("name", $event.getName());
            obj.put("value", $event.getValue());
            obj.put("isVisible", $event.isVisible());
        } catch (JSONException ee) {
            toTrace(ee.getMessage());
        }

        return obj;
    }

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

    /**
     * Opens or creates the named snapshot with the given conflict policy. A conflict ends in
     * SNAPSHOT_SAVE_CONFLICTED and nothing is written. Every other path, including a null snapshot
     * and an open or commit failure, ends in exactly one SNAPSHOT_SAVE_ENDED with status 0 or -1.
     */
    private void snapshot_save(String $name, String $content, Bitmap $coverImg, String $description, long $progressValue, long $PlayedTime, int $conflictPolicy) {
        MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_SAVE_STARTED, $name);

        // Cleared before every save, so a conflict left over from an earlier save can never stand
        // in for this one. Only the conflict branch below sets it again.
        conflictedResult = null;

        getSnapshotsClient().open($name, true, $conflictPolicy)
                .addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> result) {

                        if (result.isConflict()) {
                            // Kept in the field so it outlives this callback; the JSON event
                            // carries only copies and the conflict id.
                            conflictedResult = result.getConflict();

                            Snapshot serverSnapshot = conflictedResult.getSnapshot();
                            Snapshot conflictingSnapshot = conflictedResult.getConflictingSnapshot();
                            String conflictId = conflictedResult.getConflictId();

                            JSONObject obj = new JSONObject();
                            try {
                                // Serializing reads each snapshot's contents fully and closes
                                // them, as readSnapshotContent always closes what it reads.
                                obj.put("serverSnapshot", convertSnapshotToJson(serverSnapshot));
                                obj.put("conflictingSnapshot", convertSnapshotToJson(conflictingSnapshot));
                                obj.put("conflictId", conflictId);
                            } catch (JSONException e) {
                                toTrace(e.getMessage());
                            }

                            MyExtension.AS3_CONTEXT.dispatchStatusEventAsync(ExConsts.SNAPSHOT_SAVE_CONFLICTED, obj.toString());
                        } else {

                            Snapshot resultSnapshot = result.getData();

                            if (resultSnapshot != null) {
                                // Encoded with the platform default charset to match
                                // readSnapshotContent. A null $content throws here, inside the
                                // success callback, and no SNAPSHOT_SAVE_ENDED is sent.
                                resultSnapshot.getSnapshotContents().writeBytes($content.getBytes());

                                SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();

                                if ($coverImg != null) {
                                    builder.setCoverImage($coverImg);
                                }

                                builder.setDescription($description);
                                // A value of -1 or below leaves the field unchanged on the server;
                                // 0 is a real value. For example, progress -1 keeps the stored
                                // progress, while 0 sets it to 0. The played time follows the same
                                // rule.
                                if ($progressValue > -1) {
                                    builder.setProgressValue($progressValue);
                                }
                                if ($PlayedTime > -1) {
                                    builder.setPlayedTimeMillis($PlayedTime);
                                }

                                // Commit the operation
                                SnapshotMetadataChange metadataChange = builder.build();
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
                                // A result that is neither a conflict nor data is reported as a
                                // failure, so the caller still gets its ending event.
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
}

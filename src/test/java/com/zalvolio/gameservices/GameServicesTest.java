/*
 * Runs each Play Games job through the extension's "command" function, as the AIR app would:
 * connecting, achievements, leaderboards, saved games, events and stats, real-time rooms,
 * turn-based matches, and activity results. Each job is checked through its return string or the
 * status events it raises, stored as "code payload". The current player changes whenever the
 * sign-in extension's GOOGLE_ACCOUNT is set, and connect() also runs dismiss and init so the new
 * account is connected. call() and result() idle the main looper afterwards, so events raised by
 * posted work are already listed when they return. The lookup helpers read the newest matching
 * event, so an assertion sees the answer to the call just made.
 */
package com.zalvolio.gameservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Parcelable;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each job through MyExtension, MyContext and the function map, as the AIR app calls it, on the
 * Play Games stand-in; then the rules the jobs rest on. The stand-in's server lives as long as
 * the class, so each test plays its own accounts and reads room, match and invitation ids from
 * the events.
 */
@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {

    /**
     * Every status event of the test, cleared only where a test clears it on purpose; last() and
     * count() search all of it.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private FREContext context;
    private FREFunction command;

    @Before
    public void load() throws Exception {
        AndroidActivityWrapper aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();
        // The wrapper is one shared instance across tests, so its listener lists are emptied by
        // reflection.
        for (String listeners : new String[] {"resultListeners", "stateListeners"}) {
            // each test is a new run of the app: AirCommands of earlier tests are gone
            Field field = AndroidActivityWrapper.class.getDeclaredField(listeners);
            // Lets the reflective read pass Java access checks on the wrapper's field.
            field.setAccessible(true);
            ((List<?>) field.get(aaw)).clear();
        }
        activity = Robolectric.buildActivity(norleRa.MainActivity.class).setup().get();
        aaw.setActivity(activity);
        // The listener is set before the extension is created so nothing it raises is missed.
        FREContext.setStatusEventListener((c, code, level) -> events.add(code + " " + level));
        MyExtension extension = new MyExtension();
        extension.initialize();
        context = extension.createContext("");
        command = context.getFunctions().get("command");
    }

    /**
     * String.valueOf turns a null answer into "null". The looper is idled after each job so posted
     * events have run.
     */
    private String call(Object... args) throws Exception {
        FREObject[] in = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            in[i] = fre(args[i]);
        }
        String out = String.valueOf(command.call(context, in));
        shadowOf(Looper.getMainLooper()).idle();
        return out;
    }

    /**
     * Object arrays become FREArrays, converted element by element and recursively. An int pair
     * {w, h} becomes w by h bitmap data with the given four-byte fill. Any other value is
     * converted by its runtime type, and anything else must be a String.
     */
    private static FREObject fre(Object a) throws Exception {
        if (a instanceof Object[]) {
            FREArray array = FREArray.newArray(((Object[]) a).length);
            for (int i = 0; i < ((Object[]) a).length; i++) {
                array.setObjectAt(i, fre(((Object[]) a)[i]));
            }
            return array;
        }
        if (a instanceof int[]) {
            return FREBitmapData.newBitmapData(((int[]) a)[0], ((int[]) a)[1], true, new Byte[] {0, 0, 0, 0});
        }
        return a instanceof Integer ? FREObject.newObject((int) a) : a instanceof Double ? FREObject.newObject((double) a)
                : a instanceof Boolean ? FREObject.newObject((boolean) a) : FREObject.newObject((String) a);
    }

    /** Signs the account in, as the sign-in extension does, and connects it; returns its player id. */
    private String connect(String name) throws Exception {
        signIn(name);
        call("dismiss");
        call("init");
        return playerId(name);
    }

    private static void signIn(String name) {
        com.myflashlabs.googlesignin.MyExtension.GOOGLE_ACCOUNT = new GoogleSignInAccount(name);
    }

    /**
     * A name-based UUID always gives the same id for the same name, e.g. "player_" plus the first
     * 8 characters of its text. The connect test checks this against the id the extension reports.
     */
    private static String playerId(String name) {
        return "player_" + UUID.nameUUIDFromBytes(name.getBytes()).toString().substring(0, 8);
    }

    /**
     * Delivers an activity result through the wrapper, as the activity would, then runs the posted
     * callbacks.
     */
    private void result(int requestCode, int resultCode, Intent data) {
        AndroidActivityWrapper.GetAndroidActivityWrapper().onActivityResult(requestCode, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The payload of the latest event with this code. */
    private String last(String code) {
        // Searches from the newest event. The space after the code keeps "onMessageSent" from
        // matching "onMessageSentId ...".
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).startsWith(code + " ")) {
                return events.get(i).substring(code.length() + 1);
            }
        }
        throw new AssertionError("no " + code + " in " + events);
    }

    private long count(String event) {
        // Counts exact matches of whole "code payload" strings.
        return events.stream().filter(event::equals).count();
    }

    private JSONObject json(String code) throws Exception {
        return new JSONObject(last(code));
    }

    private Intent window() {
        // Each call takes the next started intent, so every window is read only once.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent pick(String name, Parcelable value) {
        return new Intent().putExtra(name, value);
    }

    /** The latest ROOM_STATUS_UPDATED payload of this event. */
    private JSONObject roomStatus(String event) throws Exception {
        for (int i = events.size() - 1; i >= 0; i--) {
            // Matching depends on "event" being the first key of the payload JSON.
            if (events.get(i).startsWith("onRoomStatusUpdated {\"event\":\"" + event + "\"")) {
                return new JSONObject(events.get(i).substring("onRoomStatusUpdated ".length()));
            }
        }
        throw new AssertionError("no " + event + " in " + events);
    }

    @Test
    public void connectsThePlayerAndAnswersTheGamesJobs() throws Exception {
        call("isTestVersion");
        assertEquals("DEMO ANE!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // With no account set, init fails, and the failure text names the missing account.
        com.myflashlabs.googlesignin.MyExtension.GOOGLE_ACCOUNT = null;
        call("init");
        assertTrue(last("onConnectFailure").startsWith("GOOGLE_ACCOUNT is missing"));
        // signed out: the failed size request sends nothing, and there is no room to answer for
        call("turnBasedMatch_maxMatchDataSize");
        assertFalse(events.toString().contains("onMaxMatchDataSizeResult"));
        assertEquals("-1000", call("room_getStatus", "room_1"));
        String gina = connect("gina@example.com");
        assertEquals(gina, json("onConnectSuccess").getString("id"));
        assertEquals("gina", new JSONObject(call("player_get")).getString("displayName"));
        call("Games_getAppId");
        assertEquals(activity.getPackageName(), json("onAppId").getString("appId"));
        call("Games_getCurrentAccountName");
        assertEquals("gina@example.com", json("onAccountName").getString("accountName"));
        call("GamesMetadata_getCurrentGame");
        assertEquals(activity.getPackageName(), json("onGameMetadataResult").getJSONObject("gameMetadata").getString("applicationId"));
        // Only the call is made; no event is checked for it.
        call("Games_setGravityForPopups", 80);
        call("Games_getSettingsIntent");
        assertEquals("com.google.android.gms.games.SHOW_SETTINGS", window().getAction());
        // Result code 4900 after the settings window reports its dismissal with an empty payload.
        result(4900, Activity.RESULT_CANCELED, null);
        assertEquals("", last("onSettingWindowDismissed"));
        call("notification_clear", 1);
        call("notification_clearAll");
        // Each of the two clear calls answers with status 0.
        assertEquals(2, count("onNotificationClearResult {\"status\":0}"));

        File in = new File(activity.getCacheDir(), "in.png");
        File out = new File(activity.getCacheDir(), "out.png");
        try (FileOutputStream stream = new FileOutputStream(in)) {
            // A 3 by 2 PNG is written to the cache so the file URI job has a real image to load.
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        call("loadImgFromUri", out.getPath(), "k1", "file", "", in.getPath());
        assertEquals("k1", last("onImageLoadSuccess"));
        assertTrue(out.length() > 0);
        // A missing source file raises the failure event, which carries the same key passed in.
        call("loadImgFromUri", out.getPath(), "k2", "file", "", "/no/such.png");
        assertEquals("k2", last("onImageLoadFailure"));
    }

    @Test
    public void achievementsAreUnlockedSteppedRevealedAndLoaded() throws Exception {
        connect("hana@example.com");
        call("achievements_unlock", "a1", true);
        assertTrue(json("onAchievementUpdateResult").getBoolean("isUnlocked"));
        call("achievements_unlock", "a2", false);
        // An increment of 60 leaves a3 locked; setting its steps to 100 unlocks it.
        call("achievements_increment", "a3", 60, true);
        assertFalse(json("onAchievementUpdateResult").getBoolean("isUnlocked"));
        call("achievements_setSteps", "a3", 100, true);
        assertTrue(json("onAchievementUpdateResult").getBoolean("isUnlocked"));
        call("achievements_reveal", "a4", true);
        assertEquals("a4", json("onAchievementUpdateResult").getString("id"));
        call("achievements_load", false);
        String data = json("onAchievementLoadResult").getJSONArray("data").toString();
        // a2, unlocked without a popup, loads with state 0 and a4, revealed, with state 1, and a2
        // comes before a4 in the data.
        assertTrue(data, data.matches(".*\"id\":\"a2\"[^}]*\"state\":0.*\"id\":\"a4\"[^}]*\"state\":1.*"));
        call("achievements_showNativeWindow");
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", window().getAction());
        // Result code 100001 closes the achievements window.
        result(100001, Activity.RESULT_CANCELED, null);
        assertEquals("", last("onAchievementsWindowDismissed"));
    }

    @Test
    public void leaderboardScoresAreSubmittedAndLoadedPageByPage() throws Exception {
        connect("ivo@example.com");
        // Before any scores have been loaded there is no next page, so this returns false.
        assertEquals("false", call("leaderboards_loadMoreScores", 0));
        call("leaderboards_submitScore", "lb_ivo", 50, "x", true);
        assertEquals(50, json("onLeaderboardsSubmitScoreResult").getJSONObject("scoreAllTime").getInt("rawScore"));
        // A second account submits a higher score without being connected; the first account is
        // then signed in again.
        signIn("jo@example.com");
        call("leaderboards_submitScore", "lb_ivo", 70, "", false);
        signIn("ivo@example.com");
        // Loading one top score returns the other account's 70 first. Loading more returns true
        // and the next page holds the first account's 50.
        call("leaderboards_loadTopScores", "lb_ivo", 2, 0, 1, false);
        assertEquals("jo", json("onLeaderboardsLoadScoresResult").getJSONArray("data").getJSONObject(0).getString("scoreHolderDisplayName"));
        assertEquals("true", call("leaderboards_loadMoreScores", 0));
        assertEquals(50, json("onLeaderboardsLoadScoresResult").getJSONArray("data").getJSONObject(0).getInt("rawScore"));
        call("leaderboards_loadPlayerCenteredScores", "lb_ivo", 2, 0, 2, false);
        assertEquals(2, json("onLeaderboardsLoadScoresResult").getJSONArray("data").length());
        call("leaderboards_loadCurrentPlayerScore", "lb_ivo", 2, 0);
        // Behind the 70, the current player ranks 2.
        assertEquals(2, json("onLeaderboardsLoadPlayerScoreResult").getJSONObject("score").getInt("rank"));
        call("leaderboards_loadMetadata", "lb_ivo", false);
        assertEquals("lb_ivo", json("onLeaderboardsLoadMetaDataResult").getJSONArray("data").getJSONObject(0).getString("leaderboardId"));
        // An empty id loads the metadata of every leaderboard, which includes lb_ivo.
        call("leaderboards_loadMetadata", "", false);
        assertTrue(last("onLeaderboardsLoadMetaDataResult").contains("\"leaderboardId\":\"lb_ivo\""));
        call("leaderboards_showNativeWindow", "lb_ivo", 2, 0);
        // The leaderboard window gets its id as an intent extra.
        assertEquals("lb_ivo", window().getStringExtra("leaderboardId"));
        call("leaderboards_showNativeWindowAll");
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", window().getAction());
        // Result code 100002 closes the leaderboards window.
        result(100002, Activity.RESULT_CANCELED, null);
        assertEquals("", last("onLeaderboardsWindowDismissed"));
    }

    @Test
    public void savedGamesAreSavedLoadedResolvedPickedAndDeleted() throws Exception {
        connect("kai@example.com");
        // s1 gets a 4 by 2 cover and s2 a 1 by 1 cover with -1 for both numbers; both saves end
        // with status 0.
        call("snapshot_save", "s1", "lvl=1", "Castle", new int[] {4, 2}, 10.0, 500.0, 3);
        call("snapshot_save", "s2", "lvl=9", "No cover", new int[] {1, 1}, -1.0, -1.0, 3);
        assertEquals(2, count("onSnapshotSaveEnded {\"status\":0}"));
        call("snapshot_getList", false);
        assertEquals("[\"s1\",\"s2\"]", json("onSnapshotGetList").getJSONArray("list").toString());
        call("snapshot_load", "s1");
        JSONObject loaded = json("onSnapshotLoadEnded").getJSONObject("snapshot");
        assertEquals("lvl=1", loaded.getString("content"));
        // The cover's aspect ratio is width over height: 4 / 2 = 2.
        assertEquals(2, loaded.getJSONObject("metadata").getInt("coverImageAspectRatio"));
        // Saving s1 again with -1 as the last argument raises a conflict. Its id is then resolved
        // with new content, and loading s1 shows that content.
        call("snapshot_save", "s1", "lvl=2", "Castle", new int[] {1, 1}, -1.0, -1.0, -1);
        call("snapshot_resolveConflict", json("onSnapshotSaveConflicted").getString("conflictId"), "lvl=3");
        assertEquals(0, json("onSnapshotConflictResolvingEnded").getInt("status"));
        call("snapshot_load", "s1");
        assertEquals("lvl=3", json("onSnapshotLoadEnded").getJSONObject("snapshot").getString("content"));
        call("snapshot_showNativeWindow", "Saves", true, true, 5);
        // The picker intent holds each snapshot's metadata under its name; passing it back with
        // code 9002 reports a pick of s1.
        result(9002, Activity.RESULT_OK, pick("com.google.android.gms.games.SNAPSHOT_METADATA", window().getParcelableExtra("s1", Parcelable.class)));
        assertEquals("s1", json("onSnapshotWindowPick").getString("uniqueName"));
        // With the new-snapshot flag, code 9002 reports a request for a new save instead of a
        // pick.
        result(9002, Activity.RESULT_OK, new Intent().putExtra("com.google.android.gms.games.SNAPSHOT_NEW", true));
        assertEquals("", last("onSnapshotWindowNew"));
        result(9002, Activity.RESULT_CANCELED, null);
        assertEquals("", last("onSnapshotWindowDismissed"));
        call("snapshot_delete", "s2");
        assertEquals("{\"status\":0,\"name\":\"s2\"}", last("onSnapshotDeleteEnded"));
        call("snapshot_maxDataSize");
        // The limits are reported in bytes: 3 MiB of data and 800 KiB of cover image.
        assertEquals(3 * 1024 * 1024, json("onSnapshotMaxDataSize").getInt("size"));
        call("snapshot_maxCoverImageSize");
        assertEquals(800 * 1024, json("onSnapshotMaxCoverSize").getInt("size"));
    }

    @Test
    public void eventsAreCountedAndLoadedAndStatsKept() throws Exception {
        connect("lea@example.com");
        call("events_increment", "e1", 2);
        call("events_increment", "e1", 3);
        call("events_increment", "e2", 1);
        call("events_load", false);
        // The two increments of e1 add up to 5 in the first entry.
        assertEquals(5, json("onEventsLoadResult").getJSONArray("data").getJSONObject(0).getInt("value"));
        // An unknown id such as e9 is left out, so only e2 comes back.
        call("events_loadByIds", false, new Object[] {"e2", "e9"});
        assertEquals("e2", json("onEventsLoadResult").getJSONArray("data").getJSONObject(0).getString("eventId"));
        assertEquals(1, json("onEventsLoadResult").getJSONArray("data").length());
        call("playerStats_load", false);
        // Only one connect has been made for this account, so stats report one session.
        assertEquals(1, json("onPlayerStatsResult").getJSONObject("stats").getInt("numberOfSessions"));
    }

    @Test
    public void aRoomIsCreatedJoinedDeclinedMessagedAndLeft() throws Exception {
        String ole = connect("ole@example.com");
        // This account is signed in and used for one job but never connected with init.
        signIn("pat@example.com");
        call("Games_getAppId");
        String pat = playerId("pat@example.com");
        connect("nia@example.com");
        call("showNativeWindowInvitePlayers", 1, 2, 0, 2);
        assertEquals("com.google.android.gms.games.SHOW_SELECT_OPPONENTS", window().getAction());
        // The opponents window returns the chosen player ids; with code 50000 they come back as
        // invitees, with no auto-match.
        result(50000, Activity.RESULT_OK, new Intent().putStringArrayListExtra("players", new ArrayList<>(Arrays.asList(ole, pat))));
        assertEquals("{\"status\":0,\"minAutoMatchPlayers\":0,\"maxAutoMatchPlayers\":0,\"invitees\":[\"" + ole + "\",\"" + pat
                + "\"],\"bitmask\":0,\"variant\":2}", last("onInvitingPlayersResult"));
        // The creator is p_1 and the invitees follow in list order as p_2 and p_3. This room
        // reports max_automatch_players as -1.
        call("realTime_createRoom", 0, 0, 0, 2, new Object[] {ole, pat});
        JSONObject room = json("onRealTimeRoomCreation").getJSONObject("room");
        String roomId = room.getString("roomId");
        assertEquals(-1, room.getInt("max_automatch_players"));
        assertEquals("[\"p_1\",\"p_2\",\"p_3\"]", room.getJSONArray("participantIds").toString());
        // All accounts share one event list, so the invitation sent to an invitee is visible here.
        JSONObject invitation = json("onInvitationReceived");
        assertEquals(0, invitation.getInt("invitationType"));
        assertEquals("nia", invitation.getJSONObject("inviter").getString("displayName"));
        assertFalse(invitation.getJSONObject("inviter").has("hiResImageUri"));
        assertEquals("0", call("room_getStatus", roomId));
        assertEquals("-1000", call("room_getStatus", "room_none"));
        call("showNativeWaitingRoom", roomId, 2);
        Intent waiting = window();
        // The waiting-room intent carries the room itself as a parcelable extra.
        assertEquals(roomId, ((com.google.android.gms.games.multiplayer.realtime.Room) waiting.getParcelableExtra("room", Parcelable.class)).getRoomId());

        signIn("ole@example.com");
        call("realTime_joinRoom", invitation.getString("id"));
        assertEquals(0, json("onRealTimeRoomJoined").getInt("status"));
        signIn("pat@example.com");
        call("invitations_load", 0);
        String patInvitation = json("onInvitationLoadResult").getJSONArray("data").getJSONObject(0).getString("id");
        call("invitations_showNativeWindow");
        // The invitation window holds each invitation under its id; returning one with code 50001
        // raises onInvitationReceived for it.
        result(50001, Activity.RESULT_OK, pick("invitation", window().getParcelableExtra(patInvitation, Parcelable.class)));
        assertEquals(patInvitation, json("onInvitationReceived").getString("id"));
        call("realTime_declineInvitation", patInvitation);
        // After the last pending invitee declines, the room reports that it is connected.
        assertEquals(0, json("onRealTimeRoomConnected").getInt("status"));

        signIn("nia@example.com");
        // Seen by the creator, the room reports status 3; p_3, who declined, is not connected, and
        // p_2 is.
        assertEquals("3", call("room_getStatus", roomId));
        assertEquals("p_2", call("room_getParticipantId", ole));
        assertEquals(ole, new JSONObject(call("room_getParticipant", "p_2")).getJSONObject("player").getString("id"));
        assertEquals("3", call("room_getParticipantStatus", "p_3"));
        // A participant with no result yet reports -1 for both result and placing.
        assertEquals("{\"result\":-1,\"placing\":-1,\"participantId\":\"p_1\"}", call("room_getParticipantResult", "p_1"));
        assertEquals("true", call("room_isParticipantConnectedToRoom", "p_2"));
        assertEquals("false", call("room_isParticipantConnectedToRoom", "p_3"));
        call("realTime_sendReliableMsg", "hi", roomId, "p_2");
        assertEquals("{\"messageData\":\"hi\",\"senderParticipantId\":\"p_1\",\"isReliable\":true}", last("onMessageReceived"));
        // The sent event carries the token from onMessageSentId, and the recipient's receipt names
        // p_1 as the sender.
        assertEquals("{\"status\":0,\"tokenId\":" + json("onMessageSentId").getInt("token") + ",\"recipientParticipantId\":\"p_2\"}", last("onMessageSent"));
        call("realTime_sendReliableMsg", "hi", roomId, "p_3");
        // Sending to the participant who declined fails at send time.
        assertEquals("{\"status\":-1,\"msg\":\"REAL_TIME_MESSAGE_SEND_FAILED\"}", last("onMessageSent"));
        call("realTime_sendReliableMsg", "hi", "room_none", "p_2");
        // An unknown room id fails before a token is issued, so the failure shows up in
        // onMessageSentId.
        assertEquals("{\"status\":-1,\"msg\":\"$roomId does not match\"}", last("onMessageSentId"));
        // An empty recipient list still delivers the message; each of the two unreliable sends
        // answers with status 0.
        call("realTime_sendUnreliableMsg", "u1", roomId, new Object[0]);
        assertEquals("{\"messageData\":\"u1\",\"senderParticipantId\":\"p_1\",\"isReliable\":false}", last("onMessageReceived"));
        call("realTime_sendUnreliableMsg", "u2", roomId, new Object[] {"p_2"});
        assertEquals("u2", json("onMessageReceived").getString("messageData"));
        assertEquals(2, count("onMessageUnreliableSent {\"status\":0}"));

        call("realTime_leaveRoom", roomId);
        assertEquals("{\"status\":0,\"roomId\":\"" + roomId + "\"}", last("onRealTimeRoomLeft"));
        signIn("ole@example.com");
        // Stopping the activity makes the other member leave the room too, which gives a second
        // left event for the same room.
        AndroidActivityWrapper.GetAndroidActivityWrapper().onActivityStateChanged(AndroidActivityWrapper.ActivityState.STOPPED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, count("onRealTimeRoomLeft {\"status\":0,\"roomId\":\"" + roomId + "\"}"));
        // Once the room has been left, leaving again fails because no current room is held.
        call("realTime_leaveRoom", roomId);
        assertEquals("_currRoom is null", json("onRealTimeRoomLeft").getString("msg"));

        signIn("nia@example.com");
        // Dismissing the invitation removes it from the invitee's list, which then loads empty.
        call("realTime_createRoom", 1, 1, 0, 3, new Object[] {ole});
        signIn("ole@example.com");
        call("invitations_load", 0);
        call("realTime_dismissInvitation", json("onInvitationLoadResult").getJSONArray("data").getJSONObject(0).getString("id"));
        call("invitations_load", 0);
        assertEquals(0, json("onInvitationLoadResult").getJSONArray("data").length());
    }

    @Test
    public void aTurnBasedMatchIsPlayedFinishedRematchedCanceledAndLeft() throws Exception {
        String rae = connect("rae@example.com");
        signIn("sam@example.com");
        call("Games_getAppId");
        String sam = playerId("sam@example.com");
        connect("quin@example.com");
        call("showNativeWindowSelectOpponents", 1, 1, 0, 1);
        assertEquals("com.google.android.gms.games.SHOW_SELECT_OPPONENTS", window().getAction());
        // Creating a match with two invitees makes it available with status 1 and sends an
        // invitation to the first of them.
        call("turnBasedMatch_createMatch", 0, 0, 0, 1, new Object[] {rae, sam});
        String m = json("onTurnBasedMatchAvailable").getString("matchId");
        assertEquals(1, json("onTurnBasedMatchAvailable").getInt("status"));
        String raeInvitation = json("onInvitationReceived").getString("id");
        call("turnBasedMatch_maxMatchDataSize");
        assertEquals("131072", last("onMaxMatchDataSizeResult"));
        // The creator passes the turn to p_2; a second turn by the creator then fails with status
        // -1.
        call("turnBasedMatch_takeTurn", m, "b1", "", "p_2");
        assertEquals("{\"status\":0,\"matchId\":\"" + m + "\"}", last("onTurnBasedMatchUpdate"));
        call("turnBasedMatch_takeTurn", m, "bx", "", "p_2");
        assertEquals("{\"status\":-1}", last("onTurnBasedMatchUpdate"));

        signIn("rae@example.com");
        call("turnBasedMatch_acceptInvitation", raeInvitation);
        // The first invitee accepts, records a result for p_1 and passes the turn to p_3, which
        // raises onTurnBasedMatchReceived.
        call("turnBasedMatch_takeTurn", m, "b2", "[{\"participantId\":\"p_1\",\"result\":0,\"placing\":1}]", "p_3");
        assertEquals(m, json("onTurnBasedMatchReceived").getString("matchId"));
        signIn("sam@example.com");
        call("dismiss");
        call("init");
        // Running init for the second invitee delivers the pending invitation, and the inbox
        // intent lists it by id.
        String samInvitation = json("onInvitationReceived").getString("id");
        call("turnBasedMatch_showNativeWindowInbox");
        assertTrue(window().hasExtra(samInvitation));
        call("turnBasedMatch_acceptInvitation", samInvitation);
        // The second invitee accepts, then leaves the match and hands the turn to p_1.
        call("turnBasedMatch_leaveMatchWithParticipant", m, "p_1");
        assertEquals("{\"status\":0,\"matchId\":\"" + m + "\"}", last("onTurnBasedMatchLeave"));

        signIn("quin@example.com");
        call("turnBasedMatch_loadMatch", m);
        assertEquals(0, json("onTurnBasedMatchLoad").getInt("status"));
        // Each pair is a job suffix and the string it returns for match m. getParticipantIds
        // returns the list's toString form.
        String[][] answers = {{"data", "b2"}, {"previousMatchData", "b1"}, {"version", "6"}, {"status", "1"}, {"turnStatus", "1"},
                {"pendingParticipantId", "p_1"}, {"lastUpdaterId", "p_3"}, {"creatorId", "p_1"}, {"getParticipantIds", "[p_1, p_2, p_3]"},
                {"description", "Match with rae, sam"}, {"descriptionParticipantId", "p_2"}, {"matchNumber", "1"}, {"variant", "1"},
                {"availableAutoMatchSlots", "0"}, {"isLocallyModified", "false"}, {"canRematch", "false"}};
        for (String[] answer : answers) {
            assertEquals(answer[0], answer[1], call("turnBasedMatch_" + answer[0], m));
        }
        assertEquals("p_3", call("turnBasedMatch_getParticipantId", m, sam));
        assertEquals("4", call("turnBasedMatch_getParticipantStatus", m, "p_3"));
        assertEquals("rae", new JSONObject(call("turnBasedMatch_getParticipant", m, "p_2")).getString("displayName"));
        assertEquals("rae", new JSONObject(call("turnBasedMatch_descriptionParticipant", m)).getString("displayName"));
        assertTrue(Double.parseDouble(call("turnBasedMatch_lastUpdatedTimestamp", m)) >= Double.parseDouble(call("turnBasedMatch_creationTimestamp", m)));
        // An unknown match id returns 0.
        assertEquals("0", call("turnBasedMatch_status", "match_none"));

        call("turnBasedMatch_finishMatchWithData", m, "end", "[{\"participantId\":\"p_1\",\"result\":0,\"placing\":1},{\"participantId\":\"p_2\",\"result\":1,\"placing\":2}]");
        assertEquals("{\"status\":0,\"matchId\":\"" + m + "\"}", last("onTurnBasedMatchUpdate"));
        signIn("rae@example.com");
        call("turnBasedMatch_finishMatch", m);
        // Once both finish calls are made, rematch is allowed and creates a new match m2.
        assertEquals("true", call("turnBasedMatch_canRematch", m));
        call("turnBasedMatch_rematch", m);
        String m2 = json("onTurnBasedMatchAvailable").getString("matchId");
        signIn("quin@example.com");
        call("turnBasedMatch_acceptInvitation", json("onInvitationReceived").getString("id"));
        assertEquals("{\"status\":1,\"matchId\":\"" + m2 + "\"}", last("onTurnBasedMatchAvailable"));
        signIn("rae@example.com");
        call("turnBasedMatch_cancelMatch", m2);
        assertEquals("{\"status\":0,\"matchId\":\"" + m2 + "\"}", last("onTurnBasedMatchCancel"));
        // Cancelling m2 raises both a cancel event and a removed event for it.
        assertEquals(m2, last("onTurnBasedMatchRemoved"));

        signIn("quin@example.com");
        // Both finished matches are listed as completed until m is dismissed.
        call("turnBasedMatch_loadMatchesByStatus", 0, new Object[] {1, 2, 3});
        assertEquals("[\"" + m + "\",\"" + m2 + "\"]", json("onTurnBasedMatchesLoad").getJSONObject("data").getJSONArray("completedMatches").toString());
        assertEquals(m2, call("turnBasedMatch_rematchId", m));
        call("turnBasedMatch_dismissMatch", m);
        assertEquals("0", last("onTurnBasedMatchDismiss"));
        call("turnBasedMatch_loadMatchesByStatus", 0, new Object[] {1, 2, 3});
        assertEquals("[\"" + m2 + "\"]", json("onTurnBasedMatchesLoad").getJSONObject("data").getJSONArray("completedMatches").toString());
        call("turnBasedMatch_showNativeWindowInbox");
        // Picking m2 from the inbox window with code 55001 makes it available with status 0.
        result(55001, Activity.RESULT_OK, pick("turn_based_match", window().getParcelableExtra(m2, Parcelable.class)));
        assertEquals("{\"status\":0,\"matchId\":\"" + m2 + "\"}", last("onTurnBasedMatchAvailable"));
        call("player_loadRecentlyPlayedWithPlayers", 1, false);
        // The recently-played list gives the first invitee first, and loading more gives the
        // second.
        assertEquals(rae, new org.json.JSONArray(last("onRecentPlayedWithPlayers")).getJSONObject(0).getString("id"));
        call("player_loadMoreRecentlyPlayedWithPlayers", 5);
        assertEquals(sam, new org.json.JSONArray(last("onMoreRecentPlayedWithPlayers")).getJSONObject(0).getString("id"));

        // Leaving with a null participant ends the creator's part of a match that has auto-match
        // slots.
        call("turnBasedMatch_createMatch", 1, 1, 0, 2, new Object[] {rae});
        call("turnBasedMatch_leaveMatchWithNullParticipant", json("onTurnBasedMatchAvailable").getString("matchId"));
        assertEquals(0, json("onTurnBasedMatchLeave").getInt("status"));
        signIn("rae@example.com");
        call("turnBasedMatch_declineInvitation", json("onInvitationReceived").getString("id"));
        assertEquals("0", last("onDeclientInvitationResult"));
        signIn("quin@example.com");
        call("turnBasedMatch_createMatch", 0, 0, 0, 1, new Object[] {sam});
        String m4 = json("onTurnBasedMatchAvailable").getString("matchId");
        call("turnBasedMatch_takeTurn", m4, "b1", "", "p_2");
        // After a turn to p_2, the creator leaves with an empty participant.
        call("turnBasedMatch_leaveMatchWithEmptyParticipant", m4);
        assertEquals("{\"status\":0,\"matchId\":\"" + m4 + "\"}", last("onTurnBasedMatchLeave"));
        signIn("sam@example.com");
        String samDismissed = json("onInvitationReceived").getString("id");
        call("turnBasedMatch_dismissInvitation", samDismissed);
        // Dismissing the same invitation twice answers 0 the first time and -1 the second.
        call("turnBasedMatch_dismissInvitation", samDismissed);
        assertEquals(Arrays.asList("onDismissInvitationResult 0", "onDismissInvitationResult -1"), events.subList(events.size() - 2, events.size()));
    }

    @Test
    public void activityResultsReachTheirWindowsAndSharedCodesGoToAir() throws Exception {
        connect("tess@example.com");
        // Result codes other than OK and cancel are passed to AIR as onActivityResultCodes.
        result(100001, 10004, null);
        assertEquals("10004", last("onActivityResultCodes"));
        // 10001 (signed out) disconnects: the next init connects the player again
        result(4900, 10001, null);
        assertEquals("10001", last("onActivityResultCodes"));
        call("init");
        // One success comes from connect() and one from the init after the disconnect.
        assertEquals(2, events.stream().filter(e -> e.startsWith("onConnectSuccess")).count());
        // failed picks and every waiting-room result end in their own event only
        events.clear();
        result(50000, 10004, null);
        // A failed player pick reports its result code in the message.
        assertEquals("{\"status\":-1,\"msg\":\"resultCode: 10004\"}", last("onInvitingPlayersResult"));
        result(50002, 10008, null);
        assertEquals("{\"status\":-1,\"msg\":\"RESULT_INVALID_ROOM\"}", last("onWaitingRoomResult"));
        result(50002, 10005, null);
        assertEquals("{\"status\":-1,\"msg\":\"RESULT_LEFT_ROOM\"}", last("onWaitingRoomResult"));
        result(50001, Activity.RESULT_CANCELED, null);
        result(55001, Activity.RESULT_CANCELED, null);
        // After clearing, three failure events come first, then the two dismissal events at
        // indexes 3 and 4.
        assertEquals(Arrays.asList("onInvitationWindowDismissed ", "onMatchesWindowDismissed "), events.subList(3, 5));
        // a waiting room closed from code tells only that it was dismissed
        call("dismissNativeWaitingRoom");
        result(50002, Activity.RESULT_OK, null);
        // Closing the waiting room from code turns even an OK result into a dismissal only.
        assertEquals(Arrays.asList("onWaitingRoomWindowDismissed "), events.subList(5, events.size()));
    }

    @Test
    public void roomCallbacksCarryTheRoomAndTheParticipants() throws Exception {
        String vic = connect("vic@example.com");
        connect("uma@example.com");
        // Arguments 1, 2, 5, 4 come back as max 2, min 1, mask 5 and variant 4, so the order is
        // min, max, bit mask, variant.
        call("realTime_createRoom", 1, 2, 5, 4, new Object[] {vic});
        JSONObject room = json("onRealTimeRoomCreation").getJSONObject("room");
        String roomId = room.getString("roomId");
        assertEquals("2 1 5 4 p_1", room.getInt("max_automatch_players") + " " + room.getInt("min_automatch_players") + " "
                + room.getLong("exclusive_bit_mask") + " " + room.getInt("variant") + " " + room.getString("creatorId"));
        // The invitee, p_2, shows in the peer-invited status update.
        assertEquals("[\"p_2\"]", roomStatus("onPeerInvitedToRoom").getJSONArray("participantIds").toString());
        signIn("vic@example.com");
        call("realTime_joinRoom", json("onInvitationReceived").getString("id"));
        assertEquals("{\"event\":\"onP2PConnected\",\"participantId\":\"p_2\"}", roomStatus("onP2PConnected").toString());
        assertEquals("[\"p_2\"]", roomStatus("onPeerJoined").getJSONArray("participantIds").toString());
        // a reliable message from a player who is not in the room
        signIn("wes@example.com");
        // A player outside the room cannot send to it; the send fails as not joined.
        call("realTime_sendReliableMsg", "x", roomId, "p_1");
        assertEquals("{\"status\":-1,\"msg\":\"REAL_TIME_ROOM_NOT_JOINED\"}", last("onMessageSent"));
        // leaving: the room left, then the room as it was when left, then the others see the peer go
        signIn("vic@example.com");
        events.clear();
        // Leaving raises, in order, the left event, then the room as it was at leaving, then the
        // peer-left and P2P-disconnected updates for p_2.
        call("realTime_leaveRoom", roomId);
        assertEquals("onRealTimeRoomLeft {\"status\":0,\"roomId\":\"" + roomId + "\"}", events.get(0));
        assertTrue(events.get(1).startsWith("onRoomStatusUpdated {\"event\":\"onDisconnectedFromRoom\",\"room\":{"));
        assertEquals(roomId, roomStatus("onDisconnectedFromRoom").getJSONObject("room").getString("roomId"));
        assertEquals("[\"p_2\"]", roomStatus("onPeerLeft").getJSONArray("participantIds").toString());
        assertEquals("p_2", roomStatus("onP2PDisconnected").getString("participantId"));
    }

    @Test
    public void turnResultsAreSentAsParsedUpToTheFirstBadEntry() throws Exception {
        String yan = connect("yan@example.com");
        connect("xia@example.com");
        call("turnBasedMatch_createMatch", 0, 0, 0, 1, new Object[] {yan});
        String m = json("onTurnBasedMatchAvailable").getString("matchId");
        // results naming a participant the match does not have fail the turn: they were sent
        call("turnBasedMatch_takeTurn", m, "d", "[{\"participantId\":\"p_9\",\"result\":0,\"placing\":1}]", "p_1");
        assertEquals("{\"status\":-1}", last("onTurnBasedMatchUpdate"));
        // an entry without placing ends the parsing; those before it are still sent
        call("turnBasedMatch_takeTurn", m, "d", "[{\"participantId\":\"p_2\",\"result\":1,\"placing\":2},{\"participantId\":\"p_9\",\"result\":0}]", "p_1");
        assertEquals("{\"status\":0,\"matchId\":\"" + m + "\"}", last("onTurnBasedMatchUpdate"));
        assertEquals("d", call("turnBasedMatch_data", m));
    }
}

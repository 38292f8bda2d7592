/*
 * Drives the Firebase Analytics extension through its single "command" function under Robolectric
 * and checks outcomes in two places: status events, kept as "code level" strings, and the newest
 * log line under the "FA" tag. Each test builds a fresh activity and context, and most send
 * initAnalytics before logging. Every command is followed by idling the main looper, so queued
 * work has finished before anything is asserted.
 */
package com.zalvolio.firebase.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.ArrayList;
import java.util.List;

import nativeTestFirebaseAnalytics.ExConsts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsExtensionTest {

    private final List<String> events = new ArrayList<>();
    private FREContext context;
    private FREFunction command;

    @Before
    public void load() {
        // The extension reaches the activity through AndroidActivityWrapper, so a fully set-up
        // activity is installed before any command runs.
        AndroidActivityWrapper.GetAndroidActivityWrapper().setActivity(Robolectric.buildActivity(norleRa.MainActivity.class).setup().get());
        FREContext.setStatusEventListener((ctx, code, level) -> events.add(code + " " + level));
        MyExtension extension = new MyExtension();
        extension.initialize();
        context = extension.createContext("");
        command = context.getFunctions().get("command");
    }

    /**
     * Wraps Booleans and Doubles as such and casts anything else to String, so an Integer argument
     * would fail with a ClassCastException; numbers must be passed as doubles such as 1500.9.
     */
    private void call(Object... args) throws Exception {
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            objects[i] = arg instanceof Boolean ? FREObject.newObject((Boolean) arg)
                    : arg instanceof Double ? FREObject.newObject((Double) arg) : FREObject.newObject((String) arg);
        }
        command.call(context, objects);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in's log: what would have reached the analytics server. */
    private String lastLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FA");
        // Throws IndexOutOfBoundsException if nothing has been logged under the tag yet.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void isTestVersionShowsTheDemoDialog() throws Exception {
        call("isTestVersion");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("DEMO ANE!", shadowOf(dialog).getTitle());
        assertEquals("The library '" + ExConsts.ANE_NAME + "' is not registered!", shadowOf(dialog).getMessage());
    }

    @Test
    public void logEventSendsTheTypedParams() throws Exception {
        call("initAnalytics");
        call("logEvent", "purchase", "[{\"quantity\":2,\"price\":2.5},{\"item_name\":\"sword\"}]");
        // The two param objects are merged and printed in key order; 2 stays whole as a Long while
        // 2.5 is a Double, and nothing has set a user, properties or a screen yet.
        assertEquals("event purchase {item_name=sword (String), price=2.5 (Double), quantity=2 (Long)} user=null properties={} screen=null", lastLog());
    }

    @Test
    public void eventsAreDroppedWhileCollectionIsDisabledAndSessionSettingsAreKept() throws Exception {
        call("initAnalytics");
        // Disabling collection makes logEvent log a drop notice instead of the event; re-enabling
        // it resumes normal logging.
        call("setAnalyticsCollectionEnabled", false);
        call("logEvent", "hidden", "[]");
        assertEquals("collection disabled, dropped event hidden", lastLog());
        call("setAnalyticsCollectionEnabled", true);
        call("logEvent", "seen", "[]");
        assertTrue(lastLog().startsWith("event seen {}"));

        call("setMinimumSessionDuration", 1500.9);
        // The double is truncated, not rounded, to whole milliseconds: 1500.9 becomes 1500.
        assertEquals("minimum session duration: 1500 ms", lastLog());
        call("setSessionTimeoutDuration", 600000.0);
        assertEquals("session timeout duration: 600000 ms", lastLog());
        // a value that is not a Number reads as 0
        call("setSessionTimeoutDuration", "soon");
        assertEquals("session timeout duration: 0 ms", lastLog());
    }

    @Test
    public void eventsCarryTheUserAndScreen() throws Exception {
        call("initAnalytics");
        call("setUserId", "player-42");
        call("setUserProperty", "food", "pizza");
        call("setUserProperty", "team", "red");
        call("setScreenName", "Shop", "ShopScreen");
        call("logEvent", "spend", "[]");
        // User properties print in key order, and the screen shows its name followed by its class
        // in parentheses.
        assertEquals("event spend {} user=player-42 properties={food=pizza, team=red} screen=Shop (ShopScreen)", lastLog());
    }

    @Test
    public void appInstanceIdStaysUntilTheDataIsReset() throws Exception {
        call("initAnalytics");
        call("setUserId", "player-42");
        call("getAppInstanceID");
        call("getAppInstanceID");
        assertEquals(2, events.size());
        assertEquals(events.get(0), events.get(1));
        // Both calls answer with the same id, a 32-character lowercase hex string sent as the
        // event level.
        assertTrue(events.get(0).matches(ExConsts.APP_INSTANCE_ID + " [0-9a-f]{32}"));

        call("resetAnalyticsData");
        call("getAppInstanceID");
        // After the reset a new id is issued, and the user id and properties set earlier are gone
        // from later events.
        assertNotEquals(events.get(0), events.get(2));
        call("logEvent", "after", "[]");
        assertTrue(lastLog().startsWith("event after {} user=null properties={}"));
    }

    @Test
    public void paramsAreTypedByKeyAndBadParamsStillLogTheEvent() throws Exception {
        call("initAnalytics");
        // long keys truncate numbers and read numeric strings, double keys widen ints, other keys
        // stay strings; a repeated key keeps the last value
        call("logEvent", "a", "[{\"score\":3.7,\"level\":\"4\",\"tax\":1,\"count\":5},{\"score\":9}]");
        // Traced: score 3.7 is first read as 3, then the second object's 9 replaces it; level "4"
        // is parsed to 4; tax 1 becomes 1.0; count 5 is kept as the text 5.
        assertEquals("event a {count=5 (String), level=4 (Long), score=9 (Long), tax=1.0 (Double)}", lastLog().split(" user=")[0]);
        // a value of the wrong type ends the params: the ones read before it are sent
        call("logEvent", "b", "[{\"price\":2.5},{\"score\":\"high\"},{\"item\":\"x\"}]");
        // The string "high" under score stops reading, so the later item param is never read even
        // though it is valid.
        assertEquals("event b {price=2.5 (Double)}", lastLog().split(" user=")[0]);
        call("logEvent", "c", "[{\"price\":2.5},{\"item\":");
        // Unparseable JSON drops every param, including the price that came before the break, yet
        // the event itself is still logged.
        assertEquals("event c {}", lastLog().split(" user=")[0]);
    }

    @Test
    public void emptyStringsClearTheUserIdAPropertyAndTheScreenClass() throws Exception {
        call("initAnalytics");
        call("setUserId", "player-42");
        call("setUserProperty", "food", "pizza");
        call("setUserProperty", "team", "red");
        call("setUserId", "");
        call("setUserProperty", "team", "");
        call("setScreenName", "", "");
        call("logEvent", "spend", "[]");
        // An empty user id clears it to null and an empty property value removes that key; an
        // empty screen name and class give a null name and the activity's own class name.
        assertEquals("event spend {} user=null properties={food=pizza} screen=null (MainActivity)", lastLog());
    }
}

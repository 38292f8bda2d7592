/*
 * Runs each Realtime Database job through the extension's single "command" function, as the AIR
 * runtime would, and checks both the strings it returns and the status events it dispatches.
 * Before every test, load() attaches a Robolectric activity, builds the extension and its context,
 * routes each status event into a shared list as "code level", and calls init. Synchronous answers
 * are compared directly. Asynchronous answers are collected by draining the main looper with
 * events(), or polled with await() when they come from the transaction thread. References and
 * queries take their handles from one shared sequence, so every test depends on the exact order of
 * its creation calls.
 */
package com.zalvolio.firebase.realtimeDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Each job through MyExtension, MyContext and the function map, as the AIR app calls it. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeDbTest {

	/**
	 * Passed as the classType argument of DBQuery_* jobs to say whether the handle names a
	 * reference or a query. With an unknown type such as "DBNothing" no query is built, and the
	 * most recently assigned handle comes back: 7 in one test and 18 in another.
	 */
	private static final String REF = "DBReference", QUERY = "DBQuery";
	/**
	 * Filled by the status listener and emptied only by events(), so each event is read once.
	 */
	private final List<String> events = new ArrayList<>();
	/**
	 * The one FREFunction that receives every job; its first argument is the job name.
	 */
	private FREFunction command;
	private FREContext context;

	@Before
	public void load() throws Exception {
		// The activity is built, set up and handed to the wrapper before the extension starts, so
		// the extension's Android calls find a live activity.
		AndroidActivityWrapper.GetAndroidActivityWrapper().setActivity(Robolectric.buildActivity(norleRa.MainActivity.class).setup().get());
		FREExtension extension = new MyExtension();
		extension.initialize();
		context = extension.createContext("");
		command = context.getFunctions().get("command");
		// The listener is installed before init so that any events init dispatches are captured
		// too.
		FREContext.setStatusEventListener((c, code, level) -> events.add(code + " " + level));
		call("init");
	}

	/**
	 * Converts each argument to an FREObject by its runtime type and returns the answer as text. A
	 * null answer stays null, and any type other than Integer, Double or Boolean is cast to
	 * String.
	 */
	private String call(Object... args) throws Exception {
		FREObject[] in = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			Object a = args[i];
			// The type checks pick the FRE constructor: 9 becomes an int, 2.5 a double and true a
			// boolean.
			in[i] = a instanceof Integer ? FREObject.newObject((int) a) : a instanceof Double ? FREObject.newObject((double) a)
					: a instanceof Boolean ? FREObject.newObject((boolean) a) : FREObject.newObject((String) a);
		}
		FREObject out = command.call(context, in);
		return out == null ? null : out.toString();
	}

	/**
	 * Idling the main looper first runs the dispatches posted to it, so the copy holds every event
	 * raised so far; the list is then emptied.
	 */
	private List<String> events() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> seen = new ArrayList<>(events);
		events.clear();
		return seen;
	}

	/** Waits for the transaction thread's event. */
	private String await(String code) throws Exception {
		// Polls up to 500 times with 10 ms sleeps, about five seconds in all. Each poll drains the
		// list, so earlier events in the same batch are dropped.
		for (int i = 0; i < 500; i++) {
			for (String e : events()) if (e.startsWith(code)) return e;
			Thread.sleep(10);
		}
		throw new AssertionError("no " + code);
	}

	/** The snapshot JSON a single value listener gets at handle. */
	private JSONObject read(int handle, String classType) throws Exception {
		// Discards pending events so that the first event after the listener call is the snapshot
		// this listener sends.
		events();
		call("DBQuery_addSingleValueEventListener", handle, classType);
		// An event looks like "onSingleValueChanged 3|||{...}"; the text after "|||" is the
		// snapshot JSON.
		String e = events().get(0);
		assertTrue(e, e.startsWith("onSingleValueChanged " + handle + "|||"));
		return new JSONObject(e.substring(e.indexOf("|||") + 3));
	}

	private String keys(int handle) throws Exception {
		JSONObject value = read(handle, QUERY).optJSONObject("value");
		StringBuilder s = new StringBuilder();
		// A missing or non-object value gives an empty string. Otherwise the keys are joined by
		// spaces in the order the JSONObject iterates them, and the query tests compare that
		// order.
		for (Iterator<String> k = value == null ? new ArrayList<String>().iterator() : value.keys(); k.hasNext(); ) s.append(k.next()).append(' ');
		return s.toString().trim();
	}

	@Test
	public void demoDialogInitAndSettings() throws Exception {
		// In the demo build, this job opens an alert dialog whose title is checked.
		call("isTestVersion");
		assertEquals("DEMO ANE!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// The logger level is raised for a single init and then set back to 0, so later calls log
		// at the default level.
		com.zalvolio.firebase.core.MyExtension.GLOBAL_LOGGER_LEVEL = 2;
		call("init");
		com.zalvolio.firebase.core.MyExtension.GLOBAL_LOGGER_LEVEL = 0;
		// The log is cleared so the persistence message is the first FirebaseDatabase entry.
		ShadowLog.clear();
		call("setPersistenceEnabled", true);
		assertTrue(ShadowLog.getLogsForTag("FirebaseDatabase").get(0).msg.contains("persistence true"));
		call("init");
		assertTrue(call("getSdkVersion").length() > 0);

		call("createReference");
		call("createReferenceWithPath", "settings");
		// Clearing all references restarts the handle sequence: two handles were issued before,
		// yet the next createReference gets 0.
		call("cleanAllReferences");
		assertEquals("0", call("createReference"));
	}

	@Test
	public void referencesShareOneIndexSpaceWithQueries() throws Exception {
		// Traces the shared sequence. Handle 1 is refs/a, its child b/c is 2, the parent of 2 is a
		// new handle 3 with key b, and the root of 2 is 4, whose key reads as "null".
		assertEquals("0", call("createReference"));
		assertEquals("1", call("createReferenceWithPath", "refs/a"));
		assertEquals("2", call("DBReference_child", 1, "b/c"));
		assertEquals("c", call("DBReference_getKey", 2));
		assertEquals("3", call("DBReference_getParent", 2));
		assertEquals("b", call("DBReference_getKey", 3));
		// The root has no parent; this returns -1 and uses no handle, so getRoot still gets 4.
		assertEquals("-1", call("DBReference_getParent", 0));
		assertEquals("4", call("DBReference_getRoot", 2));
		assertEquals("null", call("DBReference_getKey", 4));
		// Push keys are 20 characters long, and a later push sorts after an earlier one.
		assertEquals("5", call("DBReference_push", 1));
		assertEquals("6", call("DBReference_push", 1));
		String first = call("DBReference_getKey", 5), second = call("DBReference_getKey", 6);
		assertEquals(20, first.length());
		assertTrue(first.compareTo(second) < 0);

		// Ordering reference 1 by key makes query 7 from the same sequence, and its getRef becomes
		// reference 8 at refs/a.
		assertEquals("7", call("DBQuery_orderByKey", 1, REF));
		assertEquals("7", call("DBQuery_orderByKey", 1, "DBNothing"));
		assertEquals("8", call("DBQuery_getRef", 7, QUERY));
		assertEquals("a", call("DBReference_getKey", 8));
		// onDisconnect handles have their own sequence starting at 0, unlike references and
		// queries.
		assertEquals("0", call("DBReference_onDisconnect", 8));
	}

	@Test
	public void writesEachValueTypeWithPriorityAndServerTimestamp() throws Exception {
		// Reference 0 is "writes"; children 1 to 8 follow in array order: map, text, num, flag,
		// list, time, gone, odd.
		call("createReferenceWithPath", "writes");
		for (String key : new String[] {"map", "text", "num", "flag", "list", "time", "gone", "odd"}) call("DBReference_child", 0, key);
		long before = System.currentTimeMillis();
		// The fourth argument tells how the value is read: JSON object text, a string, a number, a
		// boolean, or a JSON array in these calls.
		call("DBReference_setValue", 1, "{\"a\":1,\"t\":\"DBServerValue_TIMESTAMP\"}", "", 1);
		call("DBReference_setValue", 2, "hi", "p", 2);
		call("DBReference_setValue", 3, 2.5, "", 3);
		call("DBReference_setValue", 4, true, "", 4);
		call("DBReference_setValue", 5, "[\"x\",\"y\"]", "", 5);
		// The marker string is written as a server timestamp; it is checked later against the time
		// taken before the writes.
		call("DBReference_setValue", 6, "DBServerValue_TIMESTAMP", "", 2);
		call("DBReference_setValue", 7, "kept", "", 2);
		call("DBReference_setValue", 8, "kept", "", 2);
		// Each write answers with one success event in call order, so index 7 belongs to the
		// eighth write, child "odd".
		assertEquals("onDbReferenceSetValueSuccess 8|||", events().get(7));

		// Both writes succeed, yet neither "gone" nor "odd" appears in the final read.
		call("DBReference_setValue", 7, "", "", 2);
		call("DBReference_setValue", 8, "odd", "", 9);
		// A path key such as "map/a" updates a nested child; writing "" to it removes a, which
		// leaves only t in map.
		call("DBReference_updateChildren", 0, "{\"num\":3,\"map/a\":\"\"}");
		call("DBReference_setPriority", 4, "q");
		call("DBReference_removeValue", 5);
		assertEquals("[onDbReferenceSetValueSuccess 7|||, onDbReferenceSetValueSuccess 8|||, onDbReferenceUpdateChildrenSuccess 0|||, "
				+ "onDbReferenceSetPrioritySuccess 4|||, onDbReferenceRemoveValueSuccess 5|||]", events().toString());
		// JSON that does not parse fails and writes nothing
		call("DBReference_setValue", 4, "{\"on\":", "", 1);
		// The failure event carries the JSON parser's message after "|||".
		assertTrue(events().get(0).startsWith("onDbReferenceSetValueFailure 4|||End of input"));

		JSONObject value = read(0, REF).getJSONObject("value");
		// After the writes, "list", "gone" and "odd" are absent; the remaining names are compared
		// in the order the snapshot returns them.
		assertEquals("[\"map\",\"num\",\"time\",\"text\",\"flag\"]", value.names().toString());
		assertEquals("[\"t\"]", value.getJSONObject("map").names().toString());
		assertTrue(value.getJSONObject("map").getLong("t") >= before);
		assertTrue(value.getLong("time") >= before);
		assertEquals(3, value.getInt("num"));
		assertEquals("p", read(2, REF).getString("priority"));
		assertEquals("q", read(4, REF).getString("priority"));
		assertEquals(true, read(4, REF).getBoolean("value"));
	}

	@Test
	public void listenersTellValueAndChildChanges() throws Exception {
		call("createReferenceWithPath", "listen");
		// Ordered by child n, the children read a (1), b (2), c (3).
		call("DBReference_setValue", 0, "{\"a\":{\"n\":1},\"b\":{\"n\":2},\"c\":{\"n\":3}}", "", 1);
		call("DBQuery_orderByChild", 0, "n", REF);
		events();
		// The value listener on reference 0 and the child listener on query 1 each get listener
		// handle 0.
		assertEquals("0", call("DBQuery_addValueEventListener", 0, REF));
		assertEquals("0", call("DBQuery_addChildEventListener", 1, QUERY));
		List<String> seen = events();
		assertTrue(seen.get(0), seen.get(0).startsWith("onValueChanged 0|||{\"exists\":true,\"key\":\"listen\""));
		// After the value event come three onChildAdded events; the fourth event overall is c,
		// with the previous sibling key b after the last "|||".
		assertEquals("onChildAdded 1|||{\"exists\":true,\"key\":\"c\",\"value\":{\"n\":3}}|||b", seen.get(3));

		call("DBReference_child", 0, "a/n");
		// Handle 2 is a/n. Setting it to 9 moves a after c, so onChildMoved and then
		// onChildChanged report a with previous key c.
		call("DBReference_setValue", 2, 9, "", 3);
		seen = events();
		assertEquals("onChildMoved 1|||{\"exists\":true,\"key\":\"a\",\"value\":{\"n\":9}}|||c", seen.get(1));
		assertEquals("onChildChanged 1|||{\"exists\":true,\"key\":\"a\",\"value\":{\"n\":9}}|||c", seen.get(2));
		call("DBReference_child", 0, "b");
		call("DBReference_removeValue", 3);
		seen = events();
		// A removed child reports its old value, with an empty previous-key field.
		assertEquals("onChildRemoved 1|||{\"exists\":true,\"key\":\"b\",\"value\":{\"n\":2}}|||", seen.get(1));

		call("DBQuery_removeValueEventListener", 0, 0, REF);
		call("DBQuery_removeChildEventListener", 1, 0, QUERY);
		call("DBReference_setValue", 2, 4, "", 3);
		// With both listeners removed, a write raises only its own success event.
		assertEquals("[onDbReferenceSetValueSuccess 2|||]", events().toString());
		// The removed child b reads back as not existing, with no value field.
		assertEquals("{\"exists\":false,\"key\":\"b\"}", read(3, REF).toString());
	}

	@Test
	public void queriesOrderAndBound() throws Exception {
		call("createReferenceWithPath", "query");
		// The s values are b 10, c 20, d 20 and a 30; only a and b have "on".
		call("DBReference_setValue", 0, "{\"a\":{\"s\":30,\"t\":\"red\",\"on\":true},\"b\":{\"s\":10,\"t\":\"blue\",\"on\":false},"
				+ "\"c\":{\"s\":20,\"t\":\"red\"},\"d\":{\"s\":20,\"t\":\"blue\"}}", "", 1);
		call("DBReference_child", 0, "a");
		// Only a gets a priority, so ordering by priority puts a after the three children that
		// have none.
		call("DBReference_setPriority", 1, "z");
		call("DBQuery_orderByChild", 0, "s", REF);
		// Ordering by s puts the tie at 20 in key order: b c d a.
		assertEquals("b c d a", keys(2));
		call("DBQuery_startAt", 2, 20, "", 2, QUERY);
		assertEquals("c d a", keys(3));
		// A start key of "d" among the children with value 20 drops c: only d and a remain.
		call("DBQuery_startAt", 2, 20, "d", 2, QUERY);
		assertEquals("d a", keys(4));
		// Ending at 20 with key c keeps b and c but drops d.
		call("DBQuery_endAt", 2, 20, "c", 2, QUERY);
		assertEquals("b c", keys(5));
		call("DBQuery_equalTo", 2, 20, "", 2, QUERY);
		assertEquals("c d", keys(6));
		call("DBQuery_limitToFirst", 2, 2, QUERY);
		assertEquals("b c", keys(7));
		call("DBQuery_limitToLast", 2, 1, QUERY);
		assertEquals("a", keys(8));
		call("DBQuery_orderByChild", 0, "t", REF);
		call("DBQuery_equalTo", 9, "red", "", 1, QUERY);
		// Ordered by t, "red" matches a and c; adding key c limits the match to c alone.
		assertEquals("a c", keys(10));
		call("DBQuery_equalTo", 9, "red", "c", 1, QUERY);
		assertEquals("c", keys(11));
		call("DBQuery_orderByChild", 0, "on", REF);
		call("DBQuery_equalTo", 12, true, "", 3, QUERY);
		assertEquals("a", keys(13));
		call("DBQuery_orderByKey", 0, REF);
		call("DBQuery_endAt", 14, "b", "", 1, QUERY);
		assertEquals("a b", keys(15));
		call("DBQuery_orderByPriority", 0, REF);
		assertEquals("b c d a", keys(16));
		// Ordering reference 1 (child a) by value sorts its own children: true, then 30, then
		// "red".
		call("DBQuery_orderByValue", 1, REF);
		assertEquals("on s t", keys(17));
		call("DBQuery_limitToFirst", 0, 1, REF);
		assertEquals("b", keys(18));
		// With type 9 no query is made; the next line shows that 18 is still the latest handle.
		call("DBQuery_equalTo", 0, "x", "", 9, REF);
		assertEquals("18", call("DBQuery_startAt", 0, "x", "", 1, "DBNothing"));
		call("DBQuery_keepSynced", 0, true, REF);
		call("DBQuery_keepSynced", 18, true, QUERY);
		// Query 18's reference is a new handle, 19, and reading it returns all four children,
		// without query 18's limit.
		assertEquals("19", call("DBQuery_getRef", 18, QUERY));
		assertEquals("b c d a", keys(19));
	}

	@Test
	public void transactionWaitsForTheAirSide() throws Exception {
		call("createReferenceWithPath", "tx/n");
		// Stores 5 with priority p; the later snapshot shows it back as "5.0".
		call("DBReference_setValue", 0, 5, "p", 3);
		// Returns true once a transaction starts. Its thread raises the Do event and waits for the
		// AIR side to answer through DBMutableData_* jobs.
		assertEquals("true", call("DBReference_runTransaction", 0));
		assertEquals("onDbReferenceRunTransactionDo 0|||", await("onDbReferenceRunTransactionDo"));
		// While a transaction is waiting, a second run is refused.
		assertEquals("false", call("DBReference_runTransaction", 0));
		assertEquals("5.0", call("DBMutableData_getValue"));
		assertEquals("n", call("DBMutableData_getKey"));
		assertEquals("p", call("DBMutableData_getPriority"));
		call("DBMutableData_setValue", 0, "{\"k\":[1,2]}", 1);
		call("DBMutableData_setPriority", 0, "q");
		assertEquals("{\"k\":[1,2]}", call("DBMutableData_getValue"));
		// Committing sends a complete event that carries the value and priority set through the
		// mutable data.
		call("DBMutableData_continueSuccess");
		assertEquals("onDbReferenceRunTransactionCompleteSuccess 0|||{\"exists\":true,\"key\":\"n\",\"priority\":\"q\",\"value\":{\"k\":[1,2]}}",
				await("onDbReferenceRunTransactionComplete"));

		assertEquals("true", call("DBReference_runTransaction", 0));
		await("onDbReferenceRunTransactionDo");
		call("DBMutableData_setValue", 0, "other", 2);
		// Aborting discards the "other" value; the stored value stays the one from the previous
		// commit.
		call("DBMutableData_continueAbort");
		assertTrue(await("onDbReferenceRunTransactionComplete").endsWith("\"value\":{\"k\":[1,2]}}"));

		// the AIR side may answer before the transaction thread waits: holding the main queue
		// keeps the thread from handing on its event, and so from waiting, until AIR has answered
		AirCommand.currMutableData = null;
		synchronized (Looper.getMainLooper().getQueue()) {
			assertEquals("true", call("DBReference_runTransaction", 0));
			while (AirCommand.currMutableData == null) Thread.sleep(1);
			call("DBMutableData_setValue", 0, 6, 3);
			call("DBMutableData_continueSuccess");
		}
		assertTrue(await("onDbReferenceRunTransactionComplete").endsWith("\"value\":6}"));
	}

	@Test
	public void offlineWritesAndOnDisconnect() throws Exception {
		// Handles: 0 is off, 1 is a, 2 is b and 3 is s.
		call("createReferenceWithPath", "off");
		call("DBReference_setValue", 0, "{\"a\":1,\"b\":2,\"c\":3}", "", 1);
		call("DBReference_child", 0, "a");
		call("DBReference_child", 0, "b");
		call("DBReference_child", 0, "s");
		events();
		// onDisconnect handles 0 to 3 go to a, b, s and off, in that order.
		assertEquals("0", call("DBReference_onDisconnect", 1));
		assertEquals("1", call("DBReference_onDisconnect", 2));
		assertEquals("2", call("DBReference_onDisconnect", 3));
		assertEquals("3", call("DBReference_onDisconnect", 0));
		call("DBWhenDisconnect_removeValue", 0);
		call("DBWhenDisconnect_setValue", 1, "gone", "", 2);
		call("DBWhenDisconnect_setValue", 2, "DBServerValue_TIMESTAMP", "", 2);
		call("DBWhenDisconnect_updateChildren", 3, "{\"c\":30,\"d\":4}");
		// Cancelling handle 1 withdraws the queued "gone" write to b; a success event confirms
		// each of the five calls.
		call("DBWhenDisconnect_cancel", 1);
		assertEquals("[onDisconnectRemoveValueSuccess 0|||, onDisconnectSetValueSuccess 1|||, onDisconnectSetValueSuccess 2|||, "
				+ "onDisconnectUpdateChildrenSuccess 3|||, onDisconnectCancelSuccess 1|||]", events().toString());

		call("goOffline");
		// Going offline applies the queued disconnect operations to local data: a is removed, b
		// keeps 2, c becomes 30 and d is added. The timestamp under s is cut from the text before
		// comparing.
		JSONObject value = read(0, REF).getJSONObject("value");
		assertEquals("{\"b\":2,\"c\":30,\"d\":4}", value.toString().replaceAll(",\"s\":\\d+", ""));
		// Offline, the write raises no event yet but is already visible locally.
		call("DBReference_setValue", 2, 7, "", 3);
		assertEquals("[]", events().toString());
		assertEquals(7, read(2, REF).getInt("value"));
		call("goOnline");
		// Back online, the queued success arrives.
		assertEquals("[onDbReferenceSetValueSuccess 2|||]", events().toString());

		call("goOffline");
		call("DBReference_setValue", 2, 8, "", 3);
		// Purging cancels the pending offline write with a failure event, so 7 stays the stored
		// value.
		call("purgeOutstandingWrites");
		assertEquals("[onDbReferenceSetValueFailure 2|||The write was canceled by the user.]", events().toString());
		call("goOnline");
		assertEquals(7, read(2, REF).getInt("value"));
	}
}

/*
 * Bridges calls from an AIR native extension to the Firebase Realtime Database on Android. The
 * single `call` entry reads a command name from args[0], maps it through the `commands` enum, and
 * acts on objects held in four lists. The AIR side refers to references, queries, onDisconnect
 * handles and listeners by their index in those lists, which is returned to it as an integer.
 * Results of asynchronous work go back through MyExtension.toDispatch as an event code plus a
 * payload of the handle id and details joined by "|||". `init` must run before any command that
 * touches `_db` or the lists. A transaction runs on an AsyncTask whose handler blocks until the
 * AIR side sends continueSuccess or continueAbort, sharing the current data through static fields.
 */
package com.zalvolio.firebase.realtimeDB;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Logger;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.OnDisconnect;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.zalvolio.Conversions;
import selreNex.ExConsts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirCommand implements FREFunction {
	/**
	 * Refreshed from the context on every call; only the test-version dialog reads it.
	 */
	private Activity _activity;
	/**
	 * Assigned by the init command; commands that use it before init find it null.
	 */
	private FirebaseDatabase _db;
	/**
	 * The task of the latest runTransaction; continueSuccess and continueAbort set their flags on
	 * it, so those commands need a runTransaction first.
	 */
	private RunTransactionTask _transactionTask;

	/**
	 * Holds both DatabaseReference and Query objects, and the index of each is the handle the AIR
	 * side keeps. Every command that derives a new reference or query appends here and returns
	 * size-1, so handles are not reused; the list only shrinks in cleanAllReferences. Callers cast
	 * by the class type the AIR side names, so a Query handle sent as "DBReference" fails the cast
	 * with ClassCastException.
	 */
	private ArrayList<Query> _dbReferences;
	/**
	 * OnDisconnect handles have their own index space, separate from the reference handles in
	 * _dbReferences.
	 */
	private ArrayList<OnDisconnect> _dbRefOnDisconnectList;
	/**
	 * The index of each listener is the listener id returned by DBQuery_addValueEventListener.
	 * Removing a listener detaches it but leaves it in the list, so later ids keep their
	 * positions.
	 */
	private ArrayList<ValueEventListener> _listenersValue;
	/**
	 * Same scheme as _listenersValue, for child listeners.
	 */
	private ArrayList<ChildEventListener> _childListeners;

	/**
	 * Set when the test-version dialog is shown.
	 */
	private boolean isDialogCalled = false;
	/**
	 * Set when the OK button of that dialog is pressed.
	 */
	private boolean isDialogClicked = false;

	/**
	 * The data of the transaction attempt that is waiting for the AIR side. The DBMutableData
	 * commands read and write it, and it is also the monitor the transaction thread waits on. It
	 * stays null until the first doTransaction runs, so those commands need a transaction in
	 * progress.
	 */
	public static MutableData currMutableData;
	/**
	 * Set in onPreExecute and cleared in onComplete; while it is true, runTransaction refuses to
	 * start another transaction.
	 */
	public static boolean isTransactionBusy;

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		// args[0] carries the command name. valueOf matches it case-sensitively and throws
		// IllegalArgumentException for any name that is not in the enum.
		String callID = Conversions.AirToJava_String(args[0]);
		FREObject returnValue = null;
		_activity = context.getActivity();

		switch (commands.valueOf(callID)) {
			case isTestVersion:
				// The dialog is shown only when both checks return false.
				if(!com.zalvolio.dependency.overrideAir.MyExtension.hasAnyDemoAne() && !com.zalvolio.dependency.overrideAir.MyExtension.isAneRegistered(ExConsts.ANE_NAME))
					showTestVersionDialog();
				break;

			case init:
				// Running init again replaces all four lists with empty ones, so every handle
				// issued earlier is lost and listeners still attached stay attached.
				_db = FirebaseDatabase.getInstance();
				_dbReferences = new ArrayList<>();
				_dbRefOnDisconnectList = new ArrayList<>();
				_listenersValue = new ArrayList<>();
				_childListeners = new ArrayList<>();

				toTrace("init");
				// The shared level is mapped by setLogLevel: 0 is NONE, 1 is WARN, 2 is DEBUG.
				setLogLevel(com.zalvolio.firebase.core.MyExtension.GLOBAL_LOGGER_LEVEL);
				break;

			// Every handle the AIR side holds becomes invalid here, and any later lookup with an
			// old index fails on the empty list. Attached listeners are detached first, since
			// without their handles they could not be removed later.
			case cleanAllReferences:
				// Every listener is tried on every query, because the lists do not record which
				// query each listener was attached to.
				for(Query q : _dbReferences){
					for(ValueEventListener l : _listenersValue) q.removeEventListener(l);
					for(ChildEventListener l : _childListeners) q.removeEventListener(l);
				}
				_dbReferences.clear();
				_dbRefOnDisconnectList.clear();
				_listenersValue.clear();
				_childListeners.clear();
				break;

			case goOffline:
				_db.goOffline();
				break;

			case goOnline:
				_db.goOnline();
				break;

			case purgeOutstandingWrites:
				_db.purgeOutstandingWrites();
				break;

			case getSdkVersion:
				returnValue = Conversions.JavaToAir_String(FirebaseDatabase.getSdkVersion());
				break;

			case setPersistenceEnabled:
				// The library accepts this setting only before the database instance is first
				// used, so the AIR side has to send it right after init.
				_db.setPersistenceEnabled(Conversions.AirToJava_Boolean(args[1]));
				break;

			case createReference:
				// The handle is the index of the appended entry; with three entries already
				// stored, the new reference gets handle 3.
				_dbReferences.add(_db.getReference());
				returnValue = Conversions.JavaToAir_Integer(_dbReferences.size() -1);
				break;

			case createReferenceWithPath:
				_dbReferences.add(_db.getReference(Conversions.AirToJava_String(args[1])));
				returnValue = Conversions.JavaToAir_Integer(_dbReferences.size() -1);
				break;

			case DBReference_child:
				// args[1] is the parent handle and args[2] a relative path. The child becomes a
				// new handle, and the parent's handle stays valid.
				DatabaseReference currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(args[1]));
				_dbReferences.add(currRef.child(Conversions.AirToJava_String(args[2])));
				returnValue = Conversions.JavaToAir_Integer(_dbReferences.size() -1);
				break;

			case DBReference_getKey:
				currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(args[1]));
				returnValue = Conversions.JavaToAir_String(currRef.getKey());
				break;

			case DBReference_getParent:
				currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(args[1]));
				DatabaseReference parent = currRef.getParent();
				// The root has no parent. In that case nothing is appended and -1 tells the AIR
				// side so.
				if(parent != null) {
					_dbReferences.add(parent);
					returnValue = Conversions.JavaToAir_Integer(_dbReferences.size() -1);
				}else{
					returnValue = Conversions.JavaToAir_Integer(-1);
				}
				break;

			case DBReference_getRoot:
				currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(args[1]));
				_dbReferences.add(currRef.getRoot());
				returnValue = Conversions.JavaToAir_Integer(_dbReferences.size() -1);
				break;

			case DBReference_onDisconnect:
				currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(args[1]));
				// The returned id indexes _dbRefOnDisconnectList, not _dbReferences, and is what
				// the DBWhenDisconnect commands expect.
				_dbRefOnDisconnectList.add(currRef.onDisconnect());
				returnValue = Conversions.JavaToAir_Integer(_dbRefOnDisconnectList.size() -1);
				break;

			case DBReference_push:
				currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(args[1]));
				// push yields a child reference with a newly generated key; nothing is written
				// until a value is set on it.
				_dbReferences.add(currRef.push());
				returnValue = Conversions.JavaToAir_Integer(_dbReferences.size() -1);
				break;

			case DBReference_removeValue:
				DBReference_removeValue(Conversions.AirToJava_Integer(args[1]));
				break;

			case DBReference_runTransaction:
				// Only one transaction may run at a time. A second request gets false, and nothing
				// is started.
				if(isTransactionBusy){
					returnValue = Conversions.JavaToAir_Boolean(false);
					break;
				}

				currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(args[1]));
				// Here the previous transaction has finished, because the busy flag is clear, so
				// its task is no longer needed for continue flags.
				if(_transactionTask != null){
					_transactionTask = null;
				}

				_transactionTask = new RunTransactionTask();
				_transactionTask.set_ref(currRef);
				// The handle id is also the id in every transaction event payload, so the AIR side
				// can match events to its reference.
				_transactionTask.set_id(Conversions.AirToJava_Integer(args[1]));
				// execute runs onPreExecute on the calling thread before returning, so
				// isTransactionBusy is already true when true is returned below.
				_transactionTask.execute();

				// True means only that the transaction was started. The outcome arrives later as
				// TRANSACTION_COMPLETE or TRANSACTION_FAILURE.
				returnValue = Conversions.JavaToAir_Boolean(true);
				break;

			case DBReference_setPriority:
				DBReference_setPriority(Conversions.AirToJava_Integer(args[1]), Conversions.AirToJava_String(args[2]));
				break;

			case DBReference_setValue:
				DBReference_setValue(args);
				break;

			case DBReference_updateChildren:
				DBReference_updateChildren(Conversions.AirToJava_Integer(args[1]), Conversions.AirToJava_String(args[2]));
				break;

			case DBMutableData_continueSuccess:
				// The flag is written before notify, under the monitor currMutableData. That is
				// the same object doTransaction waits on, so when the waiting thread wakes it sees
				// the flag and leaves its loop.
				_transactionTask.set_transactionSuccess(true);

				synchronized (currMutableData) {
					currMutableData.notify();
				}
				break;

			case DBMutableData_continueAbort:
				// Same handshake as continueSuccess, but the waiting thread then returns
				// Transaction.abort().
				_transactionTask.set_transactionAbort(true);

				synchronized (currMutableData) {
					currMutableData.notify();
				}
				break;

			case DBMutableData_getValue:
				returnValue = DBMutableData_getValue();
				break;

			case DBMutableData_setValue:
				DBMutableData_setValue(args);
				break;

			case DBMutableData_getKey:
				// Only the root location has a null key; the AIR side gets an empty string for it.
				returnValue = Conversions.JavaToAir_String(currMutableData.getKey() != null ? currMutableData.getKey() : "");
				break;

			case DBMutableData_getPriority:
				// A numeric priority is sent as its text; no priority is sent as null.
				returnValue = Conversions.JavaToAir_String(Objects.toString(currMutableData.getPriority(), null));
				break;

			case DBMutableData_setPriority:
				// args[2] carries the priority text; args[1] is not read in this command.
				currMutableData.setPriority(Conversions.AirToJava_String(args[2]));
				break;

			case DBQuery_addValueEventListener:
				// args[1] is the handle and args[2] is "DBReference" or "DBQuery". The returned
				// listener id is needed later to remove the listener.
				returnValue = Conversions.JavaToAir_Integer(DBQuery_addValueEventListener(Conversions.AirToJava_Integer(args[1]), Conversions.AirToJava_String(args[2])));
				break;

			case DBQuery_removeValueEventListener:
				// args[1] is the reference handle, args[2] the listener id, and args[3] the class
				// type.
				DBQuery_removeValueEventListener(Conversions.AirToJava_Integer(args[1]), Conversions.AirToJava_Integer(args[2]), Conversions.AirToJava_String(args[3]));
				break;

			case DBQuery_addChildEventListener:
				returnValue = Conversions.JavaToAir_Integer(DBQuery_addChildEventListener(Conversions.AirToJava_Integer(args[1]), Conversions.AirToJava_String(args[2])));
				break;

			case DBQuery_removeChildEventListener:
				DBQuery_removeChildEventListener(Conversions.AirToJava_Integer(args[1]), Conversions.AirToJava_Integer(args[2]), Conversions.AirToJava_String(args[3]));
				break;

			case DBQuery_addSingleValueEventListener:
				// No id is returned. The library detaches a single-value listener after its one
				// event, and this listener is not stored in any list.
				DBQuery_addSingleValueEventListener(Conversions.AirToJava_Integer(args[1]), Conversions.AirToJava_String(args[2]));
				break;

			case DBQuery_startAt:
				// The helper appends the new query, so the last index is its handle.
				DBQuery_startAt(args);
				returnValue = Conversions.JavaToAir_Integer(_dbReferences.size() -1);
				break;

			case DBQuery_endAt:
				DBQuery_endAt(args);
				returnValue = Conversions.JavaToAir_Integer(_dbReferences.size() -1);
				break;

			case DBQuery_limitToFirst:
				String classType = Conversions.AirToJava_String(args[3]);
				// args[1] is the handle, args[2] the limit and args[3] the class type; a class
				// type other than the two names appends nothing.
				if(classType.equals("DBReference")){
					currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(args[1]));
					_dbReferences.add(currRef.limitToFirst(Conversions.AirToJava_Integer(args[2])));
				}else if(classType.equals("DBQuery")){
					Query currQuery = (Query) findRef(Conversions.AirToJava_Integer(args[1]));
					_dbReferences.add(currQuery.limitToFirst(Conversions.AirToJava_Integer(args[2])));
				}
				returnValue = Conversions.JavaToAir_Integer(_dbReferences.size() -1);
				break;

			case DBQuery_limitToLast:
				classType = Conversions.AirToJava_String(args[3]);
				if(classType.equals("DBReference")){
					currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(args[1]));
					_dbReferences.add(currRef.limitToLast(Conversions.AirToJava_Integer(args[2])));
				}else if(classType.equals("DBQuery")){
					Query currQuery = (Query) findRef(Conversions.AirToJava_Integer(args[1]));
					_dbReferences.add(currQuery.limitToLast(Conversions.AirToJava_Integer(args[2])));
				}
				returnValue = Conversions.JavaToAir_Integer(_dbReferences.size() -1);
				break;

			case DBQuery_equalTo:
				DBQuery_equalTo(args);
				returnValue = Conversions.JavaToAir_Integer(_dbReferences.size() -1);
				break;

			case DBQuery_getRef:
				// The location of a query becomes a new DatabaseReference handle of its own.
				classType = Conversions.AirToJava_String(args[2]);
				if(classType.equals("DBReference")){
					currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(args[1]));
					_dbReferences.add(currRef.getRef());
				}else if(classType.equals("DBQuery")){
					Query currQuery = (Query) findRef(Conversions.AirToJava_Integer(args[1]));
					_dbReferences.add(currQuery.getRef());
				}
				returnValue = Conversions.JavaToAir_Integer(_dbReferences.size() -1);
				break;

			case DBQuery_keepSynced:
				// keepSynced changes the state of the existing reference or query and creates no
				// handle, so nothing is returned.
				classType = Conversions.AirToJava_String(args[3]);
				if(classType.equals("DBReference")){
					currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(args[1]));
					currRef.keepSynced(Conversions.AirToJava_Boolean(args[2]));
				}else if(classType.equals("DBQuery")){
					Query currQuery = (Query) findRef(Conversions.AirToJava_Integer(args[1]));
					currQuery.keepSynced(Conversions.AirToJava_Boolean(args[2]));
				}
				break;

			case DBQuery_orderByChild:
				// args[2] is the child path to order by and args[3] the class type; the ordered
				// query is a new handle.
				classType = Conversions.AirToJava_String(args[3]);
				if(classType.equals("DBReference")){
					currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(args[1]));
					_dbReferences.add(currRef.orderByChild(Conversions.AirToJava_String(args[2])));
				}else if(classType.equals("DBQuery")){
					Query currQuery = (Query) findRef(Conversions.AirToJava_Integer(args[1]));
					_dbReferences.add(currQuery.orderByChild(Conversions.AirToJava_String(args[2])));
				}
				returnValue = Conversions.JavaToAir_Integer(_dbReferences.size() -1);
				break;

			case DBQuery_orderByKey:
				classType = Conversions.AirToJava_String(args[2]);
				if(classType.equals("DBReference")){
					currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(args[1]));
					_dbReferences.add(currRef.orderByKey());
				}else if(classType.equals("DBQuery")){
					Query currQuery = (Query) findRef(Conversions.AirToJava_Integer(args[1]));
					_dbReferences.add(currQuery.orderByKey());
				}
				returnValue = Conversions.JavaToAir_Integer(_dbReferences.size() -1);
				break;

			case DBQuery_orderByPriority:
				classType = Conversions.AirToJava_String(args[2]);
				if(classType.equals("DBReference")){
					currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(args[1]));
					_dbReferences.add(currRef.orderByPriority());
				}else if(classType.equals("DBQuery")){
					Query currQuery = (Query) findRef(Conversions.AirToJava_Integer(args[1]));
					_dbReferences.add(currQuery.orderByPriority());
				}
				returnValue = Conversions.JavaToAir_Integer(_dbReferences.size() -1);
				break;

			case DBQuery_orderByValue:
				classType = Conversions.AirToJava_String(args[2]);
				if(classType.equals("DBReference")){
					currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(args[1]));
					_dbReferences.add(currRef.orderByValue());
				}else if(classType.equals("DBQuery")){
					Query currQuery = (Query) findRef(Conversions.AirToJava_Integer(args[1]));
					_dbReferences.add(currQuery.orderByValue());
				}
				returnValue = Conversions.JavaToAir_Integer(_dbReferences.size() -1);
				break;

			case DBWhenDisconnect_cancel:
				DBWhenDisconnect_cancel(Conversions.AirToJava_Integer(args[1]));
				break;

			case DBWhenDisconnect_removeValue:
				DBWhenDisconnect_removeValue(Conversions.AirToJava_Integer(args[1]));
				break;

			case DBWhenDisconnect_setValue:
				DBWhenDisconnect_setValue(args);
				break;

			case DBWhenDisconnect_updateChildren:
				DBWhenDisconnect_updateChildren(Conversions.AirToJava_Integer(args[1]), Conversions.AirToJava_String(args[2]));
				break;
		}

		return returnValue;
	}

	/**
	 * The JSON text must be an object; its keys become the child paths to update. Parse errors and
	 * synchronous errors from updateChildren are caught below and reported through the same
	 * failure event.
	 */
	private void DBWhenDisconnect_updateChildren(final int id, String jsonString) {
		OnDisconnect currOnDisconnect = findRefOnDisconnect(id);

		try{
			JSONObject obj = new JSONObject(jsonString);
			Map<String, Object> childUpdates = Conversions.jsonToMap(obj);

			currOnDisconnect.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
				@Override
				public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
					if (databaseError != null) {
						// Each payload starts with the handle id and "|||". Success keeps the
						// separator with nothing after it, so id 2 gives "2|||" and the AIR side
						// can split both kinds the same way.
						MyExtension.toDispatch(ExConsts.DBWhenDisconnect_updateChildren_FAILURE, id + "|||" + databaseError.getMessage());
					} else {
						MyExtension.toDispatch(ExConsts.DBWhenDisconnect_updateChildren_SUCCESS, id + "|||");
					}
				}
			});
		}catch (Exception e){
			toTrace("DBWhenDisconnect_updateChildren: " + e.getLocalizedMessage());
			MyExtension.toDispatch(ExConsts.DBWhenDisconnect_updateChildren_FAILURE, id + "|||" + e.getLocalizedMessage());
		}

	}

	private void DBWhenDisconnect_setValue(FREObject[] args) {
		final int id = Conversions.AirToJava_Integer(args[1]);
		OnDisconnect currOnDisconnect = findRefOnDisconnect(id);
		// Layout: args[1] onDisconnect id, args[2] value, args[3] priority (empty means none),
		// args[4] type code for identifyTheValue.
		String priority = Conversions.AirToJava_String(args[3]);
		Object theValue;
		try{
			// Invalid JSON is reported at once, and nothing is registered to run on disconnect.
			theValue = identifyTheValue(Conversions.AirToJava_Integer(args[4]), args[2]);
		}catch (IllegalArgumentException e){
			MyExtension.toDispatch(ExConsts.DBWhenDisconnect_setValue_FAILURE, id + "|||" + e.getMessage());
			return;
		}

		DatabaseReference.CompletionListener listener = new DatabaseReference.CompletionListener() {
			@Override
			public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
				if(databaseError != null){
					MyExtension.toDispatch(ExConsts.DBWhenDisconnect_setValue_FAILURE, id + "|||" + databaseError.getMessage());
				}else{
					MyExtension.toDispatch(ExConsts.DBWhenDisconnect_setValue_SUCCESS, id + "|||");
				}
			}
		};

		// An empty priority selects the overload without one; any other text is sent as a string
		// priority.
		if(priority.length() < 1){
			currOnDisconnect.setValue(theValue, listener);
		}else{
			currOnDisconnect.setValue(theValue, priority, listener);
		}
	}

	private void DBWhenDisconnect_removeValue(final int id) {
		OnDisconnect currOnDisconnect = findRefOnDisconnect(id);
		currOnDisconnect.removeValue(new DatabaseReference.CompletionListener() {
			@Override
			public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
				if(databaseError != null){
					MyExtension.toDispatch(ExConsts.DBWhenDisconnect_removeValue_FAILURE, id + "|||" + databaseError.getMessage());
				}else{
					MyExtension.toDispatch(ExConsts.DBWhenDisconnect_removeValue_SUCCESS, id + "|||");
				}
			}
		});
	}

	private void DBWhenDisconnect_cancel(final int id) {
		OnDisconnect currOnDisconnect = findRefOnDisconnect(id);
		currOnDisconnect.cancel(new DatabaseReference.CompletionListener() {
			@Override
			public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
				if(databaseError != null){
					MyExtension.toDispatch(ExConsts.DBWhenDisconnect_CANCEL_FAILURE, id + "|||" + databaseError.getMessage());
				}else{
					MyExtension.toDispatch(ExConsts.DBWhenDisconnect_CANCEL_SUCCESS, id + "|||");
				}
			}
		});
	}

	/**
	 * The listener id and the reference handle come from separate lists. The listener stays in
	 * _childListeners after removal, so its id still resolves.
	 */
	private void DBQuery_removeChildEventListener(int id, int listenerId, String classType) {
		ChildEventListener listener = findChildListener(listenerId);

		if(classType.equals("DBQuery")){
			Query q = (Query) findRef(id);
			q.removeEventListener(listener);
		}else if(classType.equals("DBReference")){
			DatabaseReference r = (DatabaseReference) findRef(id);
			r.removeEventListener(listener);
		}
	}

	private void DBQuery_removeValueEventListener(int id, int listenerId, String classType) {
		ValueEventListener listener = findListenerValue(listenerId);

		if(classType.equals("DBQuery")){
			Query q = (Query) findRef(id);
			q.removeEventListener(listener);
		}else if(classType.equals("DBReference")){
			DatabaseReference r = (DatabaseReference) findRef(id);
			r.removeEventListener(listener);
		}
	}

	/**
	 * Builds an object with the fields exists, key, priority and value. org.json drops a key whose
	 * value is null, so a missing key, priority or value is absent from the text rather than
	 * stored as null.
	 */
	private JSONObject convertDataSnapshotToJson(DataSnapshot snapshot){
		toTrace("convertDataSnapshotToJson BEGIN");
		JSONObject obj = new JSONObject();

		try {
			obj.put("exists", snapshot.exists());
			obj.put("key", snapshot.getKey());
			obj.put("priority", snapshot.getPriority());

			if(snapshot.getValue() != null){
				toTrace("convertDataSnapshotToJson .getClass(): " + snapshot.getValue().getClass().toString());
				toTrace("convertDataSnapshotToJson .getName(): " + snapshot.getValue().getClass().getName());
				toTrace("convertDataSnapshotToJson .getSimpleName(): " + snapshot.getValue().getClass().getSimpleName());
			}else{
				toTrace("convertDataSnapshotToJson $snapshot.getValue() is null");
			}

			// A map becomes a JSON object and a list a JSON array; any other non-null value, such
			// as a String, Long, Double or Boolean, is put as it is.
			if(snapshot.getValue() instanceof Map){
				toTrace("convertDataSnapshotToJson cast to Map");
				obj.put("value", new JSONObject((Map) snapshot.getValue()));
			}else if(snapshot.getValue() instanceof List){
				toTrace("convertDataSnapshotToJson cast to List");
				obj.put("value", new JSONArray((List) snapshot.getValue()));
			}else{
				toTrace("convertDataSnapshotToJson cast to default");
				obj.put("value", snapshot.getValue());
			}
		} catch (JSONException e) {
			toTrace("convertDataSnapshotToJson json error = " + e.getLocalizedMessage());
			e.printStackTrace();
		}

		toTrace("convertDataSnapshotToJson END");

		return obj;
	}

	/**
	 * The payload is the id, "|||" and the snapshot JSON; a cancel carries the error message
	 * instead.
	 */
	private void DBQuery_addSingleValueEventListener(final int id, String classType) {
		ValueEventListener listener = new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot snapshot) {
				MyExtension.toDispatch(ExConsts.SINGLE_VALUE_CHANGED, id + "|||" + convertDataSnapshotToJson(snapshot).toString());
			}

			@Override
			public void onCancelled(DatabaseError error) {
				MyExtension.toDispatch(ExConsts.SINGLE_VALUE_CHANGE_FAILED, id + "|||" + error.getMessage());
			}
		};

		if(classType.equals("DBQuery")){
			Query q = (Query) findRef(id);
			q.addListenerForSingleValueEvent(listener);
		}else if(classType.equals("DBReference")){
			DatabaseReference r = (DatabaseReference) findRef(id);
			r.addListenerForSingleValueEvent(listener);
		}
	}

	/**
	 * Payloads are id, snapshot JSON and previous child name joined by "|||". String concatenation
	 * turns a null previous name, as for the first child, into the text "null".
	 */
	private int DBQuery_addChildEventListener(final int id, String classType) {
		ChildEventListener listener = new ChildEventListener() {
			@Override
			public void onChildAdded(@NonNull DataSnapshot snapshot, String previousChildName) {
				MyExtension.toDispatch(ExConsts.CHILD_ADDED, id + "|||" + convertDataSnapshotToJson(snapshot).toString() + "|||" + previousChildName);
			}

			@Override
			public void onChildChanged(@NonNull DataSnapshot snapshot, String previousChildName) {
				MyExtension.toDispatch(ExConsts.CHILD_CHANGE, id + "|||" + convertDataSnapshotToJson(snapshot).toString() + "|||" + previousChildName);
			}

			@Override
			public void onChildRemoved(@NonNull DataSnapshot snapshot) {
				// A removed child has no previous name. The trailing separator keeps the same
				// three-field shape.
				MyExtension.toDispatch(ExConsts.CHILD_REMOVED, id + "|||" + convertDataSnapshotToJson(snapshot).toString() + "|||");
			}

			@Override
			public void onChildMoved(@NonNull DataSnapshot snapshot, String previousChildName) {
				MyExtension.toDispatch(ExConsts.CHILD_MOVED, id + "|||" + convertDataSnapshotToJson(snapshot).toString() + "|||" + previousChildName);
			}

			@Override
			public void onCancelled(DatabaseError error) {
				MyExtension.toDispatch(ExConsts.CHILD_FAILED, id + "|||" + error.getMessage());
			}
		};

		if(classType.equals("DBQuery")){
			Query q = (Query) findRef(id);
			q.addChildEventListener(listener);

			// The listener is stored only after it is attached; its id is its index, which size-1
			// below returns.
			_childListeners.add(listener);
		}else if(classType.equals("DBReference")){
			DatabaseReference r = (DatabaseReference) findRef(id);
			r.addChildEventListener(listener);

			_childListeners.add(listener);
		}

		return _childListeners.size()-1;
	}

	private int DBQuery_addValueEventListener(final int id, String classType) {
		ValueEventListener listener = new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				// The library fires this once with the current data when the listener is attached,
				// and again after each change at the location.
				MyExtension.toDispatch(ExConsts.VALUE_CHANGED, id + "|||" + convertDataSnapshotToJson(dataSnapshot).toString());
			}

			@Override
			public void onCancelled(DatabaseError error) {
				MyExtension.toDispatch(ExConsts.VALUE_CHANGE_FAILED, id + "|||" + error.getMessage());
			}
		};

		if(classType.equals("DBQuery")){
			Query q = (Query) findRef(id);
			q.addValueEventListener(listener);

			_listenersValue.add(listener);
		}else if(classType.equals("DBReference")){
			DatabaseReference r = (DatabaseReference) findRef(id);
			r.addValueEventListener(listener);

			_listenersValue.add(listener);
		}

		return _listenersValue.size()-1;
	}

	/**
	 * Layout: args[1] handle, args[2] value, args[3] child key (empty means none), args[4] value
	 * type, args[5] class type. These value codes are 1 string, 2 number, 3 bool, unlike
	 * identifyTheValue, where 2 is string, 3 number and 4 bool.
	 */
	private void DBQuery_equalTo(FREObject[] args) {
		DatabaseReference currRef = null;
		Query currQuery = null;
		String classType = Conversions.AirToJava_String(args[5]);
		if(classType.equals("DBReference")){
			currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(args[1]));
		}else if(classType.equals("DBQuery")){
			currQuery = (Query) findRef(Conversions.AirToJava_Integer(args[1]));
		}

		int valueType = Conversions.AirToJava_Integer(args[4]);
		String key = Conversions.AirToJava_String(args[3]);
		// A null key selects the one-argument overloads. A key further narrows the match to the
		// child with that key among equal values.
		if(key.length() < 1) key = null;

		switch (valueType){
			case 1: // string
				String value = Conversions.AirToJava_String(args[2]);

				if(currRef != null){
					if(key == null){
						_dbReferences.add(currRef.equalTo(value));
					}else{
						_dbReferences.add(currRef.equalTo(value, key));
					}
				}else if(currQuery != null){
					if(key == null){
						_dbReferences.add(currQuery.equalTo(value));
					}else{
						_dbReferences.add(currQuery.equalTo(value, key));
					}
				}
				break;

			case 2: // number
				// AIR numbers arrive as double, so an integer 5 is compared as 5.0.
				double number = Conversions.AirToJava_Double(args[2]);

				if(currRef != null){
					if(key == null){
						_dbReferences.add(currRef.equalTo(number));
					}else{
						_dbReferences.add(currRef.equalTo(number, key));
					}
				}else if(currQuery != null){
					if(key == null){
						_dbReferences.add(currQuery.equalTo(number));
					}else{
						_dbReferences.add(currQuery.equalTo(number, key));
					}
				}
				break;

			case 3: // bool
				boolean bool = Conversions.AirToJava_Boolean(args[2]);

				if(currRef != null){
					if(key == null){
						_dbReferences.add(currRef.equalTo(bool));
					}else{
						_dbReferences.add(currRef.equalTo(bool, key));
					}
				}else if(currQuery != null){
					if(key == null){
						_dbReferences.add(currQuery.equalTo(bool));
					}else{
						_dbReferences.add(currQuery.equalTo(bool, key));
					}
				}
				break;
		}
	}

	/**
	 * Same argument layout and value codes as DBQuery_equalTo; the bound is inclusive and the new
	 * query is appended as a handle.
	 */
	private void DBQuery_endAt(FREObject[] args) {
		DatabaseReference currRef = null;
		Query currQuery = null;
		String classType = Conversions.AirToJava_String(args[5]);
		if(classType.equals("DBReference")){
			currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(args[1]));
		}else if(classType.equals("DBQuery")){
			currQuery = (Query) findRef(Conversions.AirToJava_Integer(args[1]));
		}

		int valueType = Conversions.AirToJava_Integer(args[4]);
		toTrace("DBQuery_endAt - valueType = " + valueType);
		String key = Conversions.AirToJava_String(args[3]);
		if(key.length() < 1) key = null;

		switch (valueType){
			case 1: // string
				String value = Conversions.AirToJava_String(args[2]);

				if(currRef != null){
					if(key == null){
						_dbReferences.add(currRef.endAt(value));
					}else{
						_dbReferences.add(currRef.endAt(value, key));
					}
				}else if(currQuery != null){
					if(key == null){
						_dbReferences.add(currQuery.endAt(value));
					}else{
						_dbReferences.add(currQuery.endAt(value, key));
					}
				}
				break;

			case 2: // number
				double number = Conversions.AirToJava_Double(args[2]);

				if(currRef != null){
					if(key == null){
						_dbReferences.add(currRef.endAt(number));
					}else{
						_dbReferences.add(currRef.endAt(number, key));
					}
				}else if(currQuery != null){
					if(key == null){
						_dbReferences.add(currQuery.endAt(number));
					}else{
						_dbReferences.add(currQuery.endAt(number, key));
					}
				}
				break;

			case 3: // bool
				boolean bool = Conversions.AirToJava_Boolean(args[2]);

				if(currRef != null){
					if(key == null){
						_dbReferences.add(currRef.endAt(bool));
					}else{
						_dbReferences.add(currRef.endAt(bool, key));
					}
				}else if(currQuery != null){
					if(key == null){
						_dbReferences.add(currQuery.endAt(bool));
					}else{
						_dbReferences.add(currQuery.endAt(bool, key));
					}
				}
				break;
		}
	}

	/**
	 * Same argument layout and value codes as DBQuery_equalTo; the lower bound is inclusive and
	 * the new query is appended as a handle.
	 */
	private void DBQuery_startAt(FREObject[] args) {
		DatabaseReference currRef = null;
		Query currQuery = null;
		String classType = Conversions.AirToJava_String(args[5]);
		if(classType.equals("DBReference")){
			currRef = (DatabaseReference) findRef(Conversions.AirToJava_Integer(args[1]));
		}else if(classType.equals("DBQuery")){
			currQuery = (Query) findRef(Conversions.AirToJava_Integer(args[1]));
		}

		int valueType = Conversions.AirToJava_Integer(args[4]);
		toTrace("DBQuery_startAt - valueType = " + valueType);
		String key = Conversions.AirToJava_String(args[3]);
		if(key.length() < 1) key = null;

		switch (valueType){
			case 1: // string
				String value = Conversions.AirToJava_String(args[2]);

				if(currRef != null){
					if(key == null){
						_dbReferences.add(currRef.startAt(value));
					}else{
						_dbReferences.add(currRef.startAt(value, key));
					}
				}else if(currQuery != null){
					if(key == null){
						_dbReferences.add(currQuery.startAt(value));
					}else{
						_dbReferences.add(currQuery.startAt(value, key));
					}
				}
				break;

			case 2: // number
				double number = Conversions.AirToJava_Double(args[2]);

				if(currRef != null){
					if(key == null){
						_dbReferences.add(currRef.startAt(number));
					}else{
						_dbReferences.add(currRef.startAt(number, key));
					}
				}else if(currQuery != null){
					if(key == null){
						_dbReferences.add(currQuery.startAt(number));
					}else{
						_dbReferences.add(currQuery.startAt(number, key));
					}
				}
				break;

			case 3: // bool
				boolean bool = Conversions.AirToJava_Boolean(args[2]);

				if(currRef != null){
					if(key == null){
						_dbReferences.add(currRef.startAt(bool));
					}else{
						_dbReferences.add(currRef.startAt(bool, key));
					}
				}else if(currQuery != null){
					if(key == null){
						_dbReferences.add(currQuery.startAt(bool));
					}else{
						_dbReferences.add(currQuery.startAt(bool, key));
					}
				}
				break;
		}
	}

	/**
	 * The JSON object's keys may be paths relative to this reference, such as "a/b", and each key
	 * is written as one multi-location update. Parse errors and synchronous errors from
	 * updateChildren are caught below and sent as the failure event.
	 */
	private void DBReference_updateChildren(final int id, String jsonString) {
		DatabaseReference ref = (DatabaseReference) findRef(id);

		try{
			JSONObject obj = new JSONObject(jsonString);
			Map<String, Object> childUpdates = Conversions.jsonToMap(obj);

			ref.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
				@Override
				public void onComplete(DatabaseError error, @NonNull DatabaseReference reference) {
					if(error != null){
						MyExtension.toDispatch(ExConsts.DB_DBReference_updateChildren_FAILURE, id + "|||" + error.getMessage());
					}else{
						MyExtension.toDispatch(ExConsts.DB_DBReference_updateChildren_SUCCESS, id + "|||");
					}
				}
			});
		}catch (Exception e){
			toTrace("DBReference_updateChildren error: " + e.getLocalizedMessage());
			MyExtension.toDispatch(ExConsts.DB_DBReference_updateChildren_FAILURE, id + "|||" + e.getLocalizedMessage());
		}
	}

	/**
	 * Converts an AIR value by its type code: 1 is a JSON object turned into a Map, 2 is a string,
	 * 3 is a number as a Double, 4 is a boolean, and 5 is a JSON array turned into a List. Returns
	 * null for an empty string or for an unknown code. When passed to setValue, null deletes the
	 * value. Unparsable JSON throws IllegalArgumentException, so that nothing is written.
	 */
	private Object identifyTheValue(int valueType, FREObject args_value){

		Object value = null;

		switch (valueType){
			case 1: // valueType == 1 => JSONObject
				try {
					JSONObject obj = new JSONObject(Conversions.AirToJava_String(args_value));
					value = Conversions.jsonToMap(obj);
				} catch (Exception e) {
					toTrace("identifyTheValue json error = " + e.getLocalizedMessage());
					throw new IllegalArgumentException(e.getLocalizedMessage());
				}
				break;

			case 2: // valueType == 2 => String
				if(Conversions.AirToJava_String(args_value).length() < 1) {
					value = null;
				}else {
					value = checkForServerValue(Conversions.AirToJava_String(args_value));
				}
				break;

			case 3: // valueType == 3 => Number
				value = Conversions.AirToJava_Double(args_value);
				break;

			case 4: // valueType == 4 => Bool
				value = Conversions.AirToJava_Boolean(args_value);
				break;

			case 5: // valueType == 5 => JSONArray
				try {
					JSONArray arr = new JSONArray(Conversions.AirToJava_String(args_value));
					value = Conversions.jsonToList(arr);
				} catch (Exception e) {
					toTrace("identifyTheValue json error = " + e.getLocalizedMessage());
					throw new IllegalArgumentException(e.getLocalizedMessage());
				}
				break;

		}

		return value;
	}

	/**
	 * Only the exact text "DBServerValue_TIMESTAMP" becomes the server timestamp placeholder,
	 * which the server replaces with its own time in milliseconds; every other string is written
	 * unchanged.
	 */
	public static Object checkForServerValue(String value){
		if(value.equals("DBServerValue_TIMESTAMP")){
			return ServerValue.TIMESTAMP;
		}else{
			return value;
		}
	}

	/**
	 * Maps and lists go back as JSON text, and a Long goes back as a double. A Long above 2^53
	 * loses precision, so 9007199254740993 arrives as 9007199254740992. A null value, or any other
	 * type, returns null.
	 */
	private FREObject DBMutableData_getValue(){
		FREObject returnValue = null;

		if(currMutableData.getValue() instanceof Map){
			returnValue = Conversions.JavaToAir_String((new JSONObject((Map) currMutableData.getValue())).toString());
		}else if(currMutableData.getValue() instanceof List){
			returnValue = Conversions.JavaToAir_String((new JSONArray((List) currMutableData.getValue())).toString());
		}else if(currMutableData.getValue() instanceof String){
			returnValue = Conversions.JavaToAir_String((String) currMutableData.getValue());
		}else if(currMutableData.getValue() instanceof Double){
			returnValue = Conversions.JavaToAir_Double((Double) currMutableData.getValue());
		}else if(currMutableData.getValue() instanceof Long){
			returnValue = Conversions.JavaToAir_Double((Long) currMutableData.getValue());
		}else if(currMutableData.getValue() instanceof Boolean){
			returnValue = Conversions.JavaToAir_Boolean((Boolean) currMutableData.getValue());
		}

		return returnValue;
	}

	private void DBMutableData_setValue(FREObject[] args){
		// In this command args[2] holds the value and args[3] holds the type code. args[1] is not
		// read. Unparsable JSON keeps the data as it is; identifyTheValue has traced the error.
		try{
			Object theValue = identifyTheValue(Conversions.AirToJava_Integer(args[3]), args[2]);
			currMutableData.setValue(theValue);
		}catch (IllegalArgumentException e){ }
	}

	/**
	 * Layout: args[1] reference handle, args[2] value, args[3] priority (empty means none),
	 * args[4] type code for identifyTheValue.
	 */
	private void DBReference_setValue(FREObject[] args) {
		final int id = Conversions.AirToJava_Integer(args[1]);
		DatabaseReference ref = (DatabaseReference) findRef(id);
		String priority = Conversions.AirToJava_String(args[3]);
		Object theValue;
		try{
			theValue = identifyTheValue(Conversions.AirToJava_Integer(args[4]), args[2]);
		}catch (IllegalArgumentException e){
			MyExtension.toDispatch(ExConsts.DB_DBReference_setValue_FAILURE, id + "|||" + e.getMessage());
			return;
		}

		DatabaseReference.CompletionListener listener = new DatabaseReference.CompletionListener() {
			@Override
			public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
				if(databaseError != null){
					MyExtension.toDispatch(ExConsts.DB_DBReference_setValue_FAILURE, id + "|||" + databaseError.getMessage());
				}else{
					MyExtension.toDispatch(ExConsts.DB_DBReference_setValue_SUCCESS, id + "|||");
				}
			}
		};

		if(priority.length() < 1){
			ref.setValue(theValue, listener);
		}else{
			ref.setValue(theValue, priority, listener);
		}


	}

	private void DBReference_setPriority(final int id, String priority) {
		DatabaseReference ref = (DatabaseReference) findRef(id);
		// The priority is always sent as a string, so the library orders it among string
		// priorities.
		ref.setPriority(priority, new DatabaseReference.CompletionListener() {
			@Override
			public void onComplete(DatabaseError error, @NonNull DatabaseReference reference) {
				if(error != null){
					MyExtension.toDispatch(ExConsts.DB_DBReference_setPriority_FAILURE, id + "|||" + error.getMessage());
				}else{
					MyExtension.toDispatch(ExConsts.DB_DBReference_setPriority_SUCCESS, id + "|||");
				}
			}
		});
	}

	private void DBReference_removeValue(final int id) {
		DatabaseReference ref = (DatabaseReference) findRef(id);

		ref.removeValue(new DatabaseReference.CompletionListener() {
			@Override
			public void onComplete(DatabaseError error, @NonNull DatabaseReference reference) {
				if(error != null){
					MyExtension.toDispatch(ExConsts.DB_DBReference_removeValue_FAILURE, id + "|||" + error.getMessage());
				}else{
					MyExtension.toDispatch(ExConsts.DB_DBReference_removeValue_SUCCESS, id + "|||");
				}
			}
		});
	}

	/**
	 * Returns Object because the list mixes references and queries; callers cast it. An index out
	 * of range throws IndexOutOfBoundsException, as does any old handle after cleanAllReferences.
	 */
	private Object findRef(int id){
		return _dbReferences.get(id);
	}

	private OnDisconnect findRefOnDisconnect(int id){
		return _dbRefOnDisconnectList.get(id);
	}

	private ValueEventListener findListenerValue(int id){
		return _listenersValue.get(id);
	}

	private ChildEventListener findChildListener(int id){
		return _childListeners.get(id);
	}

	/**
	 * The dialog cannot be cancelled, so only its OK button closes it.
	 */
	private void showTestVersionDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);
		dialogBuilder.setTitle("DEMO ANE!");
		dialogBuilder.setMessage("The library '" + ExConsts.ANE_NAME + "' is not registered!");
		dialogBuilder.setCancelable(false);

		dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				isDialogClicked = true;
			}
		});

		AlertDialog myAlert = dialogBuilder.create();

		myAlert.show();

		isDialogCalled = true;
	}

	/**
	 * The task is a non-static inner class, so it holds the enclosing AirCommand; the lint warning
	 * about that is suppressed.
	 */
	@SuppressLint("StaticFieldLeak")
	private class RunTransactionTask extends AsyncTask<Void, String, String> {

		private DatabaseReference _ref;
		private int _id;
		private boolean _transactionSuccess = false;
		private boolean _transactionAbort = false;

		RunTransactionTask(){ }

		void set_ref(DatabaseReference ref){
			_ref = ref;
		}

		void set_id(int id){
			_id = id;
		}

		void set_transactionSuccess(Boolean value){
			_transactionSuccess = value;
		}

		void set_transactionAbort(Boolean value){
			_transactionAbort = value;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			toTrace("onPreExecute");

			// onPreExecute runs inside execute() on the caller's thread, so the flag is already
			// set when the command returns.
			isTransactionBusy = true;
		}

		@Override
		protected String doInBackground(Void... voids) {
			toTrace("doInBackground");

			// doInBackground only starts the transaction and returns null, so onPostExecute can
			// run while the handler is still waiting. The handler callbacks are invoked later by
			// the library.
			_ref.runTransaction(new Transaction.Handler() {
				@NonNull
				@Override
				public Transaction.Result doTransaction(@NonNull final MutableData mutableData) {

					// The library may call doTransaction several times, first with cached or null
					// data and again on retry. Each call sends its own TRANSACTION_PROGRESS, so
					// the AIR side can get several progress events for one transaction.
					toTrace("01) currentData.getValue() = " + mutableData.getValue());
					// a retry runs this again on new data, for which the AIR side decides anew
					_transactionSuccess = _transactionAbort = false;

					currMutableData = mutableData;
					MyExtension.toDispatch(ExConsts.TRANSACTION_PROGRESS, _id + "|||");

					// blocks until the AIR side calls continueSuccess or continueAbort, which may
					// come before this thread waits: then its flag is already set
					synchronized (mutableData){
						try {
							while(!_transactionSuccess && !_transactionAbort) mutableData.wait();
						} catch (InterruptedException e) {
							toTrace("transaction doInBackground error = " + e.getLocalizedMessage());
							e.printStackTrace();
						}
					}

					toTrace("02) $mutableData.getValue() = " + mutableData.getValue());

					// Success takes precedence if both flags are set. If neither is set, after an
					// interrupt, the transaction is aborted.
					if(_transactionSuccess){
						// Commits the data as the AIR side left it through DBMutableData_setValue
						// and setPriority during the wait.
						return Transaction.success(mutableData);
					}else if(_transactionAbort){
						return Transaction.abort();
					}

					return Transaction.abort();
				}

				@Override
				public void onComplete(DatabaseError databaseError, boolean successfull, DataSnapshot dataSnapshot) {

					// Cleared before dispatching, so the AIR side can start the next transaction
					// from its completion handler.
					isTransactionBusy = false;

					if(databaseError == null){
						// An aborted transaction also ends without an error, so it is sent as
						// TRANSACTION_COMPLETE with the current snapshot. The committed flag is
						// not included in the payload.
						MyExtension.toDispatch(ExConsts.TRANSACTION_COMPLETE, _id + "|||" + convertDataSnapshotToJson(dataSnapshot).toString());
					}else{
						MyExtension.toDispatch(ExConsts.TRANSACTION_FAILURE, _id + "|||" + databaseError.getMessage());
					}
				}
			});

			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			toTrace("onPostExecute");
		}
	}

	/**
	 * Codes 0, 1 and 2 map to NONE, WARN and DEBUG; any other value leaves the library's level
	 * unchanged.
	 */
	private void setLogLevel(int level){
		switch (level){
			case 0:
				_db.setLogLevel(Logger.Level.NONE);
				break;

			case 1:
				_db.setLogLevel(Logger.Level.WARN);
				break;

			case 2:
				_db.setLogLevel(Logger.Level.DEBUG);
				break;
		}
	}

	/**
	 * Sends every trace line tagged with the extension name and this class's simple name.
	 */
	private void toTrace(String msg){
		com.zalvolio.dependency.overrideAir.MyExtension.toTrace(ExConsts.ANE_NAME, getClass().getSimpleName(), msg);
	}

	/**
	 * Each constant name must equal the command string the AIR side sends, because call resolves
	 * it with valueOf.
	 */
	private enum commands{
		isTestVersion,
		init,
		cleanAllReferences,
		dispose,
		goOffline,
		goOnline,
		purgeOutstandingWrites,
		getSdkVersion,
		setPersistenceEnabled,
		createReference,
		createReferenceWithPath,
		createReferenceWithURL,
		DBReference_child,
		DBReference_getKey,
		DBReference_getParent,
		DBReference_getRoot,
		DBReference_onDisconnect,
		DBReference_push,
		DBReference_removeValue,
		DBReference_runTransaction,
		DBReference_setPriority,
		DBReference_setValue,
		DBReference_updateChildren,
		DBMutableData_continueSuccess,
		DBMutableData_continueAbort,
		DBMutableData_getValue,
		DBMutableData_setValue,
		DBMutableData_getKey,
		DBMutableData_getPriority,
		DBMutableData_setPriority,
		DBQuery_addValueEventListener,
		DBQuery_removeValueEventListener,
		DBQuery_addChildEventListener,
		DBQuery_removeChildEventListener,
		DBQuery_addSingleValueEventListener,
		DBQuery_startAt,
		DBQuery_endAt,
		DBQuery_limitToFirst,
		DBQuery_limitToLast,
		DBQuery_equalTo,
		DBQuery_getRef,
		DBQuery_keepSynced,
		DBQuery_orderByChild,
		DBQuery_orderByKey,
		DBQuery_orderByPriority,
		DBQuery_orderByValue,
		DBWhenDisconnect_cancel,
		DBWhenDisconnect_removeValue,
		DBWhenDisconnect_setValue,
		DBWhenDisconnect_updateChildren
	}
}

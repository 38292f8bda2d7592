/*
 * Bridges ActionScript calls to Firebase Analytics on Android: call reads a command name from
 * args[0], maps it to the commands enum and runs the matching Firebase call with the remaining
 * converted arguments. initAnalytics must run before every command except isTestVersion, as it
 * alone sets mFirebaseAnalytics. Every command returns null to AIR; the app instance id arrives
 * later through MyExtension.toDispatch.
 */
package com.zalvolio.firebase.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalvolio.Conversions;

import java.util.Iterator;

import nativeTestFirebaseAnalytics.ExConsts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirCommand implements FREFunction
{
	private Activity _activity;
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Constant names must match the command strings sent from ActionScript exactly, since call
	 * resolves them with valueOf.
	 */
	private enum commands
	{
		isTestVersion,
		initAnalytics,
		logEvent,
		setAnalyticsCollectionEnabled,
		resetAnalyticsData,
		setMinimumSessionDuration,
		setSessionTimeoutDuration,
		setUserId,
		setUserProperty,
		getAppInstanceID,
		setScreenName
	}
	//__________________________________ CONSTRUCTOR AND VARS
	private boolean isDialogCalled = false;
	/**
	 * isDialogCalled turns true when the demo dialog is shown; this one turns true once its OK
	 * button is pressed.
	 */
	private boolean isDialogClicked = false;
	public AirCommand()
	{

	}

	//__________________________________ CORE METHODS
	private void showTestVersionDialog() {
		// The dialog appears only when no demo extension is present and this extension's name is
		// not registered; otherwise nothing happens.
		if ( !com.zalvolio.dependency.overrideAir.MyExtension.hasAnyDemoAne() && !com.zalvolio.dependency.overrideAir.MyExtension.isAneRegistered( ExConsts.ANE_NAME ) )
		{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);
			dialogBuilder.setTitle("DEMO ANE!");
			dialogBuilder.setMessage("The library '" + ExConsts.ANE_NAME + "' is not registered!");
			// Not cancelable, so the back key or an outside tap cannot close it; only OK does.
			dialogBuilder.setCancelable(false);
			dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					isDialogClicked = true;
				}
			});

			AlertDialog myAlert = dialogBuilder.create();
			myAlert.show();
			isDialogCalled = true;
		}
	}

	@Override
	public FREObject call(FREContext iContext, FREObject[] args)
	{
		// An unknown command name makes valueOf throw IllegalArgumentException, so no case runs.
		String command = Conversions.AirToJava_String(args[0]);
		FREObject result = null;
		// Refreshed on every call so the dialog and setCurrentScreen use the current activity.
		_activity = iContext.getActivity();

		switch(commands.valueOf(command))
		{
			case isTestVersion:
				showTestVersionDialog();
				break;
			case initAnalytics:
				toTrace("command:initAnalytics");
				mFirebaseAnalytics = FirebaseAnalytics.getInstance(_activity.getApplicationContext());
				break;
			case logEvent:
				toTrace("command:logEvent");
				logEvent(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
				break;
			case setAnalyticsCollectionEnabled:
				toTrace("command:setAnalyticsCollectionEnabled");
				mFirebaseAnalytics.setAnalyticsCollectionEnabled(Conversions.AirToJava_Boolean(args[1]));
				break;
			case resetAnalyticsData:
				toTrace("command:resetAnalyticsData");
				mFirebaseAnalytics.resetAnalyticsData();
				break;
			case setMinimumSessionDuration:
				toTrace("command:setMinimumSessionDuration");
				// The double from AIR is truncated toward zero, so 1500.9 becomes 1500.
				mFirebaseAnalytics.setMinimumSessionDuration((long)Conversions.AirToJava_Double(args[1]));
				break;
			case setSessionTimeoutDuration:
				toTrace("command:setSessionTimeoutDuration");
				mFirebaseAnalytics.setSessionTimeoutDuration((long)Conversions.AirToJava_Double(args[1]));
				break;
			case setUserId:
				toTrace("command:setUserId");
				setUserId(Conversions.AirToJava_String(args[1]));
				break;
			case setUserProperty:
				toTrace("command:setUserProperty");
				String value = Conversions.AirToJava_String(args[2]);
				if(value.length() < 1) value = null;	// if nothing has been passed
				// An empty value is passed as null, which removes the property in Firebase
				// Analytics.
				mFirebaseAnalytics.setUserProperty(Conversions.AirToJava_String(args[1]), value);
				break;
			case getAppInstanceID:
				toTrace("command:getAppInstanceID");
				getAppInstanceID();
				break;		
			case setScreenName:
				setScreenName(Conversions.AirToJava_String(args[1]), Conversions.AirToJava_String(args[2]));
				break;
		}

		return result;

	}

	/**
	 * Empty strings become null first, so ("", "Menu") sends a null screen name with class Menu.
	 */
	private void setScreenName(String screenName, String screenClass) {
		String screen = (screenName.length() < 1)?null:screenName;
		String screenClassName = (screenClass.length() < 1)?null:screenClass;
		mFirebaseAnalytics.setCurrentScreen(_activity, screen, screenClassName);
	}

	/**
	 * An empty id is sent as null, which clears the user id.
	 */
	private void setUserId(String id) {
		String userId = (id.length() < 1)?null:id;
		mFirebaseAnalytics.setUserId(userId);
	}

	private void getAppInstanceID() {
		// Get the Instance ID from FirebaseAnalytics
		Task<String> result = mFirebaseAnalytics.getAppInstanceId();
		// The listener runs when the task completes, after call has already returned null to AIR.
		result.addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(@NonNull Task<String> task) {
				// getResult throws on a failed task: its error is traced and no id is sent.
				if (!task.isSuccessful()) {
					toTrace("getAppInstanceID(): " + task.getException());
					return;
				}
				toTrace("getAppInstanceID(): " + task.getResult());
				MyExtension.toDispatch(ExConsts.APP_INSTANCE_ID, task.getResult());
			}
		});
	}

	/**
	 * Logs an event to Firebase Analytics
	 * @param _event The name of the event to be logged.
	 * @param _params The event parameters as a JSON array of objects.
	 */
	private void logEvent(String _event, String _params) {
		toTrace("logEvent(): start...");

		// The event is still logged when _params fails to parse, with only the parameters read
		// before the error.
		mFirebaseAnalytics.logEvent(_event, jsonToBundle(_params));
		toTrace("logEvent(): ...finish, $event = " + _event);
	}

	/**
	 * Flattens a JSON array of objects into one Bundle, e.g. [{"score":12},{"item":"sword"}] gives
	 * score as long 12 and item as string "sword"; a key repeated across objects keeps its last
	 * value.
	 */
	private Bundle jsonToBundle(String json)
	{
		Bundle bundle = new Bundle();
		try
		{
			JSONArray arr = new JSONArray(json);

			for(int i=0; i<arr.length(); i++){
				JSONObject obj = arr.getJSONObject(i);
				Iterator<String> iter = obj.keys();

				while(iter.hasNext()){
					String key = iter.next();
					// These names are stored as long, so their values must be numeric; getLong
					// throws JSONException otherwise.
					if (key.equals("level") || key.equals("number_of_nights") || key.equals("number_of_rooms") || key.equals("quantity") || key.equals("score") || key.equals("number_of_passengers")) {
						bundle.putLong(key, obj.getLong(key));
					} else if (key.equals("price") || key.equals("shipping") || key.equals("value") || key.equals("tax")) {
						bundle.putDouble(key, obj.getDouble(key));
					} else {
						bundle.putString(key, obj.getString(key));
					}
				}
			}
		}
		catch (JSONException e)
		{
			// The bundle keeps the pairs added before the failure and is still returned.
			e.printStackTrace();
		}

		return bundle;
	}

	/**
	 * Forwards to the shared trace helper, tagged with the extension name and this class's simple
	 * name.
	 */
	private void toTrace(String msg)
	{
		com.zalvolio.dependency.overrideAir.MyExtension.toTrace(ExConsts.ANE_NAME, getClass().getSimpleName(), msg);
	}
}

/*
 * Stand-in for Firebase Analytics (the library and the analytics server it reports to). It keeps
 * its settings, writes each logged event, with its typed params and the user id, user properties
 * and screen it carries, to the Android log (tag "FA") in place of sending it, drops events while
 * collection is disabled, and gives an app instance id that is generated once and renewed by
 * resetAnalyticsData.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

public class FirebaseAnalytics {

    private static final String TAG = "FA";
    private static FirebaseAnalytics instance;

    private final Context app;
    private boolean collectionEnabled = true;
    private long minimumSessionDuration = 10000;
    private long sessionTimeoutDuration = 1800000;
    private String userId;
    private final Map<String, String> userProperties = new TreeMap<>();
    private String screen;
    private String appInstanceId;

    private FirebaseAnalytics(Context app) {
        this.app = app;
    }

    /** One instance an app. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAnalytics(app);
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        // Event names go unchecked here, unlike Firebase Analytics, which takes at most 40
        // letters, digits and underscores, starting with a letter.
        if (!collectionEnabled) {
            Log.i(TAG, "collection disabled, dropped event " + name);
            return;
        }
        StringBuilder typed = new StringBuilder();
        if (params != null) {
            for (String key : new TreeSet<>(params.keySet())) {
                Object value = params.get(key);
                typed.append(typed.length() == 0 ? "" : ", ").append(key).append('=').append(value)
                        .append(" (").append(value == null ? "null" : value.getClass().getSimpleName()).append(')');
            }
        }
        Log.i(TAG, "event " + name + " {" + typed + "} user=" + userId + " properties=" + userProperties + " screen=" + screen);
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i(TAG, "collection enabled: " + enabled);
    }

    public synchronized void setMinimumSessionDuration(long milliseconds) {
        minimumSessionDuration = milliseconds;
        Log.i(TAG, "minimum session duration: " + minimumSessionDuration + " ms");
    }

    public synchronized void setSessionTimeoutDuration(long milliseconds) {
        sessionTimeoutDuration = milliseconds;
        Log.i(TAG, "session timeout duration: " + sessionTimeoutDuration + " ms");
    }

    /** null clears the user id. */
    public synchronized void setUserId(String id) {
        userId = id;
        Log.i(TAG, "user id: " + userId);
    }

    /** A null value clears the property. */
    public synchronized void setUserProperty(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
        Log.i(TAG, "user properties: " + userProperties);
    }

    /** A null class name means the activity's class. */
    public synchronized void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        // Any thread may call this here; Firebase Analytics requires setCurrentScreen to be called
        // on the main thread.
        screen = screenName + " (" + (screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName()) + ")";
        Log.i(TAG, "current screen: " + screen);
    }

    /** Clears the user id and properties; the next app instance id is a new one. */
    public synchronized void resetAnalyticsData() {
        userId = null;
        userProperties.clear();
        appInstanceId = null;
        Log.i(TAG, "analytics data reset");
    }

    public synchronized Task<String> getAppInstanceId() {
        if (appInstanceId == null) {
            appInstanceId = UUID.randomUUID().toString().replace("-", "");
        }
        return Task.forResult(appInstanceId);
    }
}

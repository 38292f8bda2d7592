/*
 * Stand-in for the AIR runtime's AndroidActivityWrapper: keeps the app's activity and the
 * registered listeners, and forwards to them the activity results and state changes that the
 * host reports.
 */
package com.adobe.air;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AndroidActivityWrapper {

    public enum ActivityState {
        RESUMED,
        PAUSED,
        STOPPED
    }

    private static final AndroidActivityWrapper INSTANCE = new AndroidActivityWrapper();

    private Activity activity;
    private final List<ActivityResultCallback> resultListeners = new ArrayList<>();
    private final List<StateChangeCallback> stateListeners = new ArrayList<>();

    public static AndroidActivityWrapper GetAndroidActivityWrapper() {
        return INSTANCE;
    }

    public Activity getActivity() {
        return activity;
    }

    /** The host hands in the app's activity. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void addActivityResultListener(ActivityResultCallback listener) {
        resultListeners.add(listener);
    }

    public void addActivityStateChangeListner(StateChangeCallback listener) {
        stateListeners.add(listener);
    }

    /** The host reports a result that reached the activity. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityResultCallback listener : new ArrayList<>(resultListeners)) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** The host reports a state change of the activity. */
    public void onActivityStateChanged(ActivityState state) {
        for (StateChangeCallback listener : new ArrayList<>(stateListeners)) {
            listener.onActivityStateChanged(state);
        }
    }
}

/*
 * Stand-in for the AIR runtime's FREContext. Status events are handed to the host on the main
 * looper, so that, as in AIR, they arrive after the call that dispatched them has returned.
 */
package com.adobe.fre;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adobe.air.AndroidActivityWrapper;

import java.util.Map;

public abstract class FREContext {

    /** The host's side of status events: the AIR app's event handlers. */
    public interface StatusEventListener {
        void onStatusEvent(FREContext context, String code, String level);
    }

    private static StatusEventListener statusEventListener;

    public static void setStatusEventListener(StatusEventListener listener) {
        statusEventListener = listener;
    }

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return AndroidActivityWrapper.GetAndroidActivityWrapper().getActivity();
    }

    public void dispatchStatusEventAsync(final String code, final String level) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                StatusEventListener listener = statusEventListener;
                if (listener != null) {
                    listener.onStatusEvent(FREContext.this, code, level);
                }
            }
        });
    }
}

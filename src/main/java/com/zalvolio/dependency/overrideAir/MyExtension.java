package com.zalvolio.dependency.overrideAir;

import android.util.Log;

/**
 * Shared helpers of the extensions: their trace output and the registration check behind every
 * isTestVersion command.
 */
public class MyExtension {

    public static void toTrace(String ane, String className, String msg) {
        // The extension name is the log tag, so the output of one extension can be filtered by it.
        Log.d(ane, className + ": " + msg);
    }

    /**
     * Whether a demo build of an extension is loaded. None is part of this project.
     */
    public static boolean hasAnyDemoAne() {
        return false;
    }

    /**
     * Registration is granted by the maker's licensing, which no part of this project does, so no
     * extension is registered.
     */
    public static boolean isAneRegistered(String aneName) {
        // Always false here, so every isTestVersion call ends in the demo dialog, as the tests
        // expect.
        return false;
    }

}

package com.zalvolio.firebase.core;

/**
 * The part of the Firebase core extension that the others read: the log level it was given,
 * 0 none, 1 warnings, 2 debug.
 */
public class MyExtension {

    /**
     * Starts at 0, meaning none, until the core extension sets another level.
     */
    public static int GLOBAL_LOGGER_LEVEL = 0;

}

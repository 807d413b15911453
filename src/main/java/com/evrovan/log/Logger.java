/*
 * Wraps log calls by level. The one-argument forms use the shared TAG and the two-argument forms
 * take a tag; all map to android.util.Log level constants and pass through log into write.
 */
package com.evrovan.log;

import android.util.Log;

public class Logger {
    /**
     * Public and not final, so other code may change the tag the one-argument methods use.
     */
    public static String TAG = "SogouLog";
    public static void logDebug(String msg) {
        log(TAG, Log.DEBUG, msg);
    }

    public static void logInfo(String msg) {
        log(TAG, Log.INFO, msg);
    }

    public static void logWarn(String msg) {
        log(TAG, Log.WARN, msg);
    }

    public static void logError(String msg) {
        log(TAG, Log.ERROR, msg);
    }

    public static void logDebug(String tag, String msg) {
        log(tag, Log.DEBUG, msg);
    }

    public static void logInfo(String tag, String msg) {
        log(tag, Log.INFO, msg);
    }

    public static void logVerbose(String tag, String msg) {
        log(tag, Log.VERBOSE, msg);
    }

    public static void logWarn(String tag, String msg) {
        log(tag, Log.WARN, msg);
    }

    public static void logError(String tag, String msg) {
        log(tag, Log.ERROR, msg);
    }

    /**
     * Fixes the flags for every call: bLog and bFile true, bConsole and append false.
     */
    private static void log(String tag, int level, String msg) {
        write(tag, level, msg, true, false, true, false);
    }

    static void write(String tag, int level, String msg, boolean bLog, boolean bConsole, boolean bFile, boolean append) {
        return;
    }


    public static void noop() {
    }

}

// Stand-in for MobclickAgent of the Umeng analytics SDK: records sessions, pages, events and errors to the Android log (tag "MobclickAgent"); sends nothing.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";
    private static boolean sCatchUncaughtExceptions = true;

    public static class UMAnalyticsConfig {
        final String appKey;
        final String channel;

        public UMAnalyticsConfig(Context context, String appKey, String channel) {
            this.appKey = appKey;
            this.channel = channel;
        }
    }

    // Whatever the mode, everything recorded goes to the log.
    public static void setDebugMode(boolean debug) {
    }

    // Activities are recorded by onResume/onPause and pages by onPageStart/onPageEnd either way.
    public static void openActivityDurationTrack(boolean track) {
    }

    public static void setCatchUncaughtExceptions(boolean enabled) {
        sCatchUncaughtExceptions = enabled;
    }

    /** Records the start; with crash catching on, uncaught errors are recorded before the previous handler runs. */
    public static void startWithConfigure(UMAnalyticsConfig config) {
        Log.i(TAG, "start appkey=" + config.appKey + " channel=" + config.channel);
        if (sCatchUncaughtExceptions) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    Log.e(TAG, "crash", e);
                    if (previous != null) {
                        previous.uncaughtException(thread, e);
                    }
                }
            });
        }
    }

    public static void onResume(Context context) {
        Log.i(TAG, "resume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "pause " + context.getClass().getName());
    }

    public static void onPageStart(String page) {
        Log.i(TAG, "page_start " + page);
    }

    public static void onPageEnd(String page) {
        Log.i(TAG, "page_end " + page);
    }

    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        Log.i(TAG, "event " + eventId + " " + map);
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> map, int value) {
        Log.i(TAG, "event " + eventId + " " + map + " value=" + value);
    }

    public static void reportError(Context context, Throwable e) {
        Log.e(TAG, "error", e);
    }
}

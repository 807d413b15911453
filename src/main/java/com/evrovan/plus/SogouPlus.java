package com.evrovan.plus;

import android.content.Context;

import com.evrovan.plus.model.StateException;
import com.evrovan.plus.report.SessionTracker;
import com.evrovan.plus.util.Logger;

/**
 * The plus analytics as the app uses it: init once with the app's id, channel and user id, then
 * each activity's resume and pause. SessionTracker cuts sessions from those (a pause longer than
 * the session timeout ends one) and records the active times; its senders upload them.
 */
public class SogouPlus {

    private static final long SESSION_TIMEOUT_MS = 30000;

    private static String appId;
    private static String channel;
    private static String userId;

    public static void init(Context context, String appId, String channel, String userId) {
        SogouPlus.appId = appId;
        SogouPlus.channel = channel;
        SogouPlus.userId = userId;
        SessionTracker.getInstance(context.getApplicationContext());
    }

    public static void onResume(Context context) {
        long now = System.currentTimeMillis();
        try {
            SessionTracker.getInstance(context).onResume(context, now);
        } catch (StateException e) {
            Logger.error("SogouPlus", e.getMessage());
        }
        SessionTracker.getInstance(context).onActive(context, now);
    }

    public static void onPause(Context context) {
        try {
            SessionTracker.getInstance(context).onPause(context, System.currentTimeMillis());
        } catch (StateException e) {
            Logger.error("SogouPlus", e.getMessage());
        }
    }

    public static String getAppId() {
        return appId;
    }

    public static String getChannel() {
        return channel;
    }

    public static String getUserId() {
        return userId;
    }

    public static long getSessionTimeout() {
        return SESSION_TIMEOUT_MS;
    }
}

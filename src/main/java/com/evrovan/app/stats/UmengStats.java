/*
 * Wraps MobclickAgent so that callers never see its exceptions: every method catches Throwable.
 * The context and page methods also return early on null input. init configures the agent with the
 * channel from DeviceIds, and the event methods use the application instance instead of a
 * passed-in context.
 */
package com.evrovan.app.stats;

import android.content.Context;

import com.evrovan.app.SogouApplication;
import com.evrovan.log.DeviceIds;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class UmengStats {

    public static void init(Context context) {
        if (context == null) {
            return;
        }
        try {
            MobclickAgent.setDebugMode(false);
            // Activity duration tracking is switched off, and the agent is told to catch uncaught
            // exceptions.
            MobclickAgent.openActivityDurationTrack(false);
            MobclickAgent.setCatchUncaughtExceptions(true);
            String channel = DeviceIds.getChannel(context);
            MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(context, "", channel));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void onResume(Context context) {
        if (context == null) {
            return;
        }
        try {
            MobclickAgent.onResume(context);
        } catch (Throwable e) {
            // Ignore
        }
    }

    public static void onPause(Context context) {
        if (context == null) {
            return;
        }
        try {
            MobclickAgent.onPause(context);
        } catch (Throwable e) {
            // Ignore
        }
    }

    public static void onPageStart(String pageName) {
        if (pageName == null) {
            return;
        }
        try {
            MobclickAgent.onPageStart(pageName);
        } catch (Throwable e) {
            // Ignore
        }
    }

    public static void onPageEnd(String pageName) {
        if (pageName == null) {
            return;
        }
        try {
            MobclickAgent.onPageEnd(pageName);
        } catch (Throwable e) {
            // Ignore
        }
    }

    public static void onEvent(String event) {
        try {
            MobclickAgent.onEvent(SogouApplication.getInstance(), event);
        } catch (Throwable t) {
            // Ignore
        }
    }

    public static void onEventWithMap(String event, HashMap<String, String> paramMap) {
        try {
            MobclickAgent.onEvent(SogouApplication.getInstance(), event, paramMap);
        } catch (Throwable t) {
            // Ignore
        }
    }

    public static void onEventValue(String event, HashMap<String, String> paramMap, long value) {
        try {
            // Converts milliseconds to whole seconds by integer division, so 2500 becomes 2. A
            // result beyond the int range makes Integer.valueOf throw, and the catch drops the
            // event.
            final String strValue = String.valueOf(value / 1000);
            MobclickAgent.onEventValue(SogouApplication.getInstance(), event, paramMap, Integer.valueOf(strValue));
        } catch (Throwable t) {
            // Ignore
        }
    }

    public static void reportError(Throwable e) {
        try {
            MobclickAgent.reportError(SogouApplication.getInstance(), e);
        } catch (Throwable t) {
            // Ignore
        }
    }
}

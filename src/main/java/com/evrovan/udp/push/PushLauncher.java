/*
 * Builds intents for the push service and spreads them to every package that hosts it. The public
 * entry points (start, bind, unbind, click ack, activity reports) each read the app id and key
 * from manifest meta-data, save the id under "appid" in the "push_service_setting" preferences,
 * and tag an intent with a "method" name. startPushService copies each intent's extras into one
 * explicit intent per package from AppUtils.getPushAppList and starts PushService there. The
 * static channel is shared state: initWithChannel must set it before initialize reaches
 * bindPushService, or binding sends "channel_null".
 */
package com.evrovan.udp.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrovan.udp.httprequest.request.ResponseCallback;
import com.evrovan.udp.push.http.PushHttpRequest;
import com.evrovan.udp.push.util.AppUtils;
import com.evrovan.udp.push.util.PushLog;
import com.evrovan.udp.push.util.PushPreferences;
import com.evrovan.udp.push.util.PushRateLimiter;
import com.evrovan.udp.push.util.PushUtils;

import java.util.ArrayList;

public class PushLauncher {

    /**
     * Channel sent as "sg_push_channel" on bind; set by initWithChannel and replaced with
     * "channel_null" by bindPushService when still empty.
     */
    private static String channel = "";

    /**
     * 设置push打开标志
     */
    public static void enablePush(Context context, boolean enable) {
        PushPreferences.setPushOpenFlag(context, enable);
    }

    /**
     * 设置push关闭标志
     */
    public static void disablePush(Context context, boolean disable) {
        PushPreferences.setPushCloseFlag(context, disable);
    }

    /**
     * 初始化，绑定和启动push进程
     */
    public static void initWithChannel(Context context, String channel) {
        // The channel is stored before initialize runs, because initialize with outUsed true calls
        // bindPushService, which reads it.
        PushLauncher.channel = channel;
        // Sets up the same HTTP singleton that sendRequest later delegates to.
        PushHttpRequest.getInstance().init(context);
        // outUsed true makes initialize also bind; isDirect false is sent as "direct_connect".
        PushLauncher.initialize(context, true, false);
    }

    /**
     * 绑定推送服务
     *
     * @param context
     */
    public static void bindPushService(Context context) {
        PushLog.log("TAG", "bindPushService");

        if (context != null) {
            try {
                //getPackageName
                String packageName = context.getPackageName();

                //get metaData
                ApplicationInfo app_info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                // Without meta-data nothing is sent; the app id comes from getInt with default 0,
                // so a missing "appid" becomes "0" and 1234 becomes "1234".
                if (app_info != null && app_info.metaData != null) {
                    //get appId and appKey
                    String appId = "" + app_info.metaData.getInt("appid", 0);
                    String appKey = app_info.metaData.getString("appkey");

                    // The id is saved before the intent goes out, as every method here does.
                    PushPreferences.getPreferences(context, "push_service_setting").edit()
                            .putString("appid", appId).apply();

                    Intent intent = createPushIntent(context);
                    intent.putExtra("method", "bind_push");
                    intent.putExtra("app_id", appId);
                    intent.putExtra("app_key", appKey);
                    intent.putExtra("app_version", PushUtils.getVersion(context, packageName));
                    intent.putExtra("package", packageName);
                    intent.putExtra("sdk_version", "4.0");
                    // The recorded SDK version comes from preferences, beside the fixed "4.0" in
                    // "sdk_version".
                    intent.putExtra("record_sdk_version",
                            PushPreferences.getRecordSdkVersion(context));

                    // The placeholder is written back into the static field, so later binds send
                    // it too unless initWithChannel runs again.
                    if (TextUtils.isEmpty(channel)) {
                        channel = "channel_null";
                    }
                    intent.putExtra("sg_push_channel", channel);
                    startPushService(context, intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 汇报活跃
     *
     * @param context
     */
    public static void reportActivity(Context context) {
        if (context == null) {
            return;
        }
        // The stored value is the earliest time for the next report, not the time of the last one;
        // 0 means none stored yet.
        long lastActivityTime = PushPreferences.getNextActivityReportTime(context);
        long now = System.currentTimeMillis();
        if (lastActivityTime == 0L || now >= lastActivityTime) {
            // Throttles to one report per 10 seconds: a report at 1,000,000 ms stores 1,010,000,
            // and calls before that time send nothing.
            PushPreferences.setNextActivityReportTime(context,
                    now + 10 * 1000);
            sendMethodIntent(context, "activity");
        }
    }

    /**
     * Shared by both activity reports: sends only method, package, app id and key, with no version
     * or channel extras.
     */
    private static void sendMethodIntent(Context context, String method) {
        try {
            String packageName = context.getPackageName();
            ApplicationInfo app_info = context.getPackageManager()
                    .getApplicationInfo(packageName,
                            PackageManager.GET_META_DATA);
            if (app_info != null && app_info.metaData != null) {
                String appId = "" + app_info.metaData.getInt("appid", 0);
                String appKey = app_info.metaData.getString("appkey");

                PushPreferences.getPreferences(context, "push_service_setting").edit()
                        .putString("appid", appId).apply();

                Intent intent = createPushIntent(context);
                intent.putExtra("method", method);
                intent.putExtra("package", packageName);
                intent.putExtra("app_id", appId);
                intent.putExtra("app_key", appKey);
                PushLauncher.startPushService(context, intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 汇报用户存在
     *
     * @param context
     */
    public static void reportInActivity(Context context) {
        if (context == null) {
            return;
        }

        long lastInActivityTime = PushPreferences.getNextInActivityReportTime(context);
        long now = System.currentTimeMillis();
        // Keeps its own next-report time, separate from reportActivity, so each report is
        // throttled on its own 10 second window.
        if (lastInActivityTime == 0L || now >= lastInActivityTime) {
            PushPreferences.setNextInActivityReportTime(context,
                    now + 10 * 1000);
            sendMethodIntent(context, "in_activity");
        }
    }

    /**
     * 外部push点击ack发送
     *
     * @param context
     * @param appId
     * @param messageId
     */
    public static void sendClickAck(Context context, String appId,
                                    String messageId) {
        if (context != null) {
            try {
                // Unlike the other calls this intent has its own action and no "method" extra, so
                // startPushService forwards a null method along with this action.
                Intent intent = new Intent(
                        "com.evrovan.pushservice.action.payload.CLICK_ACK");
                intent.putExtra("app_id", appId);
                intent.putExtra("message_id", messageId);

                startPushService(context, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends "unbind_push" for the given package, using this app's own id and key as the sender.
     */
    static void unbindPush(Context context, String packageName) {
        if (context != null) {
            String name = context.getPackageName();
            // Nothing is sent when the target package is this app itself.
            if (!name.equals(packageName)) {
                try {
                    ApplicationInfo app_info = context.getPackageManager()
                            .getApplicationInfo(name, PackageManager.GET_META_DATA);
                    if (app_info != null && app_info.metaData != null) {

                        String appId = "" + app_info.metaData.getInt("appid", 0);
                        String appKey = app_info.metaData.getString("appkey");

                        // Unlike the other callers, this reads the preferences through the
                        // overload that also takes the package name.
                        SharedPreferences sp = PushPreferences.getPreferences(context, name, "push_service_setting");
                        Editor editor = sp.edit();
                        editor.putString("appid", appId).apply();

                        Intent intent = createPushIntent(context);
                        intent.putExtra("method", "unbind_push");
                        intent.putExtra("package", packageName);
                        intent.putExtra("app_id", appId);
                        intent.putExtra("app_key", appKey);
                        startPushService(context, intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * outUsed chooses whether binding follows the start; isDirect is passed through as
     * "direct_connect".
     */
    static void initialize(Context context, boolean outUsed, boolean isDirect) {
        PushLog.log("TAG", "initialize,outUsed:" + outUsed + ",isDirect:" + isDirect);

        if (context != null) {
            String appId = null;
            String appKey = null;
            String packageName = null;
            // Stays 0.0 when meta-data can't be read, so the version check below then fails.
            float sdkVersion = 0.0f;

            try {
                //getPackageName
                packageName = context.getPackageName();

                //get metaData
                ApplicationInfo app_info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                if (app_info != null && app_info.metaData != null) {
                    //get appId and appKey
                    appId = "" + app_info.metaData.getInt("appid", 0);
                    appKey = app_info.metaData.getString("appkey");
                    sdkVersion = app_info.metaData.getFloat("SdkVersion");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            //check the sdk version in the manifest against the version of the jar
            try {
                // String.valueOf(4.0f) is "4.0", so only a manifest value of 4.0 passes; 0.0 gives
                // "0.0" and the exception is printed, yet start still goes ahead.
                if (!"4.0".equals(String.valueOf(sdkVersion))) {
                    throw new Exception("sdkVersion_in_manifest_isn't_sdkVersion_in_jar! ");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If meta-data was missing, appId, appKey and packageName are still null here and are
            // sent as null.
            PushPreferences.getPreferences(context,
                    "push_service_setting").edit()
                    .putString("appid", appId).apply();

            Intent intent = createPushIntent(context);
            intent.putExtra("method", "start_push");
            intent.putExtra("app_id", appId);
            intent.putExtra("app_key", appKey);
            intent.putExtra("package", packageName);
            intent.putExtra("direct_connect", isDirect);

            // The start intent is sent before the bind intent, so each receiver gets "start_push"
            // first.
            startPushService(context, intent);

            if (outUsed) {
                // 外部初始化，需要绑定推送
                bindPushService(context);
            }
        }
    }

    /**
     * Fans one intent out to every listed package: the action and ten known extras are copied into
     * a fresh explicit intent per target.
     */
    static void startPushService(Context context, Intent intent) {
        PushLog.log("TAG", "startPushService");
        if (context != null) {
            try {
                // When the rate limiter reports the switch off, the open flag is cleared before
                // sending; sending still goes on.
                if (!PushRateLimiter.isPushSwitchOn(context)) {
                    enablePush(context, false);
                }

                String method = "";
                String appId = "";
                String appKey = "";
                String packageName = "";
                String appVersion = "";
                String sdkVersion = "";
                String messageId = "";
                String data = "";
                String recordSdkVersion="";
                String pushChannel="";
                boolean isDirectConnect = false;
                // Defaults are empty strings, but extras absent from the bundle are read as null
                // and forwarded as null.
                if (intent != null) {
                    Bundle bundle = intent.getExtras();
                    method = bundle.getString("method");
                    PushLog.log("TAG", "action:" + intent.getAction() + ",method:" + method);

                    appId = bundle.getString("app_id");
                    appKey = bundle.getString("app_key");
                    packageName = bundle.getString("package");
                    appVersion = bundle.getString("app_version");
                    sdkVersion = bundle.getString("sdk_version");
                    isDirectConnect = bundle.getBoolean("direct_connect");
                    messageId = bundle.getString("message_id");
                    data = bundle.getString("data");
                    recordSdkVersion = bundle.getString("record_sdk_version");
                    pushChannel = bundle.getString("sg_push_channel");
                }

                // With a null list nothing is sent.
                final ArrayList<String> appList = AppUtils.getPushAppList(context);
                if (appList != null) {

                    PushLog.log("TAG", "appList size:" + appList.size());

                    // The loop is inside the outer try, so an exception on one target stops the
                    // starts for the remaining packages.
                    for (int i = 0; i < appList.size(); i++) {
                        String name = appList.get(i);

                        PushLog.log("TAG", "start name:" + name);

                        Intent service = new Intent();

                        // Only the action is copied from the source intent; its flags are not
                        // carried over.
                        service.setAction(intent.getAction());
                        // Each target is the PushService class name within that listed package.
                        service.setComponent(new ComponentName(name,
                                PushService.class.getName()));
                        service.putExtra("method", method);
                        service.putExtra("app_id", appId);
                        service.putExtra("app_key", appKey);
                        service.putExtra("package", packageName);
                        service.putExtra("direct_connect", isDirectConnect);
                        service.putExtra("app_version", appVersion);
                        service.putExtra("sdk_version", sdkVersion);

                        service.putExtra("message_id", messageId);
                        service.putExtra("data", data);
                        service.putExtra("record_sdk_version", recordSdkVersion);
                        service.putExtra("sg_push_channel", pushChannel);


                        context.startService(service);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Common base for method intents; each caller adds the "method" extra.
     */
    private static Intent createPushIntent(Context context) {
        Intent intent = new Intent("com.evrovan.pushservice.action.METHOD");
        // On API 12 and later the flag lets the intent match components in packages that are in
        // the stopped state.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        return intent;
    }

    /**
     * Forwards straight to the HTTP singleton with the URLs, the flag for common verify
     * parameters, and the callback.
     */
    public static void sendRequest(String[] urls, boolean useCommonVerifyParams, ResponseCallback callback) {
        PushHttpRequest.getInstance().sendRequest(urls, useCommonVerifyParams, callback);
    }
}

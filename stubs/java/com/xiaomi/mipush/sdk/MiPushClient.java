// Stand-in for MiPushClient of the Xiaomi push SDK: registration answers the app's PushMessageReceiver with an id derived from the device's ANDROID_ID; aliases and clicks are recorded in the Android log (tag "MiPushClient").
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class MiPushClient {

    private static final String TAG = "MiPushClient";

    public static void registerPush(Context context, String appId, String appKey) {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String regId = UUID.nameUUIDFromBytes(("mipush:" + appId + ":" + device).getBytes()).toString();
        Log.i(TAG, "register " + regId);
        context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_COMMAND, "register")
                .putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, 0L)
                .putStringArrayListExtra(PushMessageReceiver.EXTRA_COMMAND_ARGUMENTS,
                        new ArrayList<>(Collections.singletonList(regId))));
    }

    public static void setAlias(Context context, String alias, String category) {
        Log.i(TAG, "alias " + alias);
    }

    public static void reportMessageClicked(Context context, String messageId) {
        Log.i(TAG, "click " + messageId);
    }
}

/*
 * Wraps the Xiaomi push client for the app. It registers the device, binds an alias, reports
 * clicks and stores the registration id that the register callback delivers. Registration and
 * click reporting catch SDK failures instead of passing them to callers.
 */
package com.evrovan.ttnews.push;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.log.DeviceIds;
import com.xiaomi.mipush.sdk.MiPushClient;

public class MiPushHelper {
    /**
     * Does nothing on a null context. After registering, it binds the channel from DeviceIds as
     * this device's alias. Any Throwable is only printed.
     */
    public static void registerPush(Context context) {
        if (context != null) {
            try {
                MiPushClient.registerPush(context,
                        "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY");
                String channelId = DeviceIds.getChannel(context);
                MiPushClient.setAlias(context, channelId, null);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Skipped for a null context or an empty id. SDK exceptions and errors are swallowed.
     */
    public static void reportMessageClicked(Context context, String messageId) {
        if (context != null && !TextUtils.isEmpty(messageId)) {
            try {
                MiPushClient.reportMessageClicked(context, messageId);
            } catch (Exception | Error e) {
            }
        }
    }

    /**
     * Null or empty ids are ignored, so this method never overwrites a stored id with a blank one.
     */
    public static void saveRegistrationId(String registrationId) {
        if (!TextUtils.isEmpty(registrationId)) {
            PushPreferences.getInstance().setMiRegId(registrationId);
        }
    }
}

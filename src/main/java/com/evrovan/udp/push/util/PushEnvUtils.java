/*
 * Returns ANDROID_ID when the device has one. Otherwise it returns a generated id kept in
 * push_service_setting, so that id stays the same across calls.
 */
package com.evrovan.udp.push.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public final class PushEnvUtils {

    /** The device's ANDROID_ID; without one, an id made once and kept, starting with "SOUGOU". */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences sp = PushPreferences.getPreferences(context, "push_service_setting");
        id = sp.getString("device_id", "");
        // The id is generated only when none is stored, from a random UUID with its dashes removed
        // (32 hex characters after the prefix).
        if (id.isEmpty()) {
            id = "SOUGOU" + UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("device_id", id).apply();
        }
        return id;
    }
}

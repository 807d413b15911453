package com.evrovan.plus.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The plus SDK's preferences (file "sogouplus"). Writes are committed at once.
 */
public class PrefsHelper {

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("sogouplus", Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor edit(Context context) {
        return getPrefs(context).edit();
    }

    public static String getString(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    public static long getLong(Context context, String key, long defValue) {
        return getPrefs(context).getLong(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        edit(context).putString(key, value).commit();
    }

    public static void putLong(Context context, String key, long value) {
        edit(context).putLong(key, value).commit();
    }

    public static void remove(Context context, String key) {
        edit(context).remove(key).commit();
    }
}

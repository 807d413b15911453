// Stand-in for PushAgent of the Umeng push SDK: registers with an id derived from the device's ANDROID_ID and records what it is told in the Android log (tag "PushAgent").
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

public class PushAgent {

    private static final String TAG = "PushAgent";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static PushAgent sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private PushAgent(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushAgent(context);
        }
        return sInstance;
    }

    // Whatever the mode, everything recorded goes to the log.
    public void setDebugMode(boolean debug) {
    }

    /** The id is kept, so getRegistrationId answers it in later runs too. */
    public void register(IUmengRegisterCallback callback) {
        String device = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String id = UUID.nameUUIDFromBytes(("umeng:" + mContext.getPackageName() + ":" + device).getBytes()).toString();
        mPrefs.edit().putString(KEY_REGISTRATION_ID, id).apply();
        Log.i(TAG, "register " + id);
        callback.onSuccess(id);
    }

    /** Messages reach this service as an Intent whose "body" extra holds the message JSON (see UMessage). */
    public void setPushIntentServiceClass(Class<? extends UmengMessageService> serviceClass) {
        Log.i(TAG, "messages go to " + serviceClass.getName());
    }

    public void onAppStart() {
        Log.i(TAG, "app start");
    }

    public String getRegistrationId() {
        return mPrefs.getString(KEY_REGISTRATION_ID, "");
    }
}

/*
 * Wraps the Umeng PushAgent. register starts registration with empty callbacks and sets
 * UmengPushIntentService as the intent service. notifyAppStart reports an app start, and
 * getRegistrationId reads the current id. Each method swallows the exceptions and errors it
 * catches without logging them.
 */
package com.evrovan.ttnews.push;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

/**
 * Umeng推送包装类
 */
public class UmengPushHelper {
    public static void register(Context context) {
        try {
            PushAgent mPushAgent = PushAgent.getInstance(context);
            mPushAgent.setDebugMode(false);
            mPushAgent.register(new IUmengRegisterCallback() {
                @Override
                public void onSuccess(String token) {
                }

                @Override
                public void onFailure(String s, String s1) {
                }
            });
            mPushAgent.setPushIntentServiceClass(UmengPushIntentService.class);
        } catch (Throwable t) {
        }
    }

    public static void notifyAppStart(Context context) {
        try {
            PushAgent mPushAgent = PushAgent.getInstance(context);
            // Catching Exception and Error separately covers every standard Throwable.
            mPushAgent.onAppStart();
        } catch (Exception e) {

        } catch (Error error) {

        }
    }

    public static String getRegistrationId(Context context) {
        String regId = "";
        try {
            regId = PushAgent.getInstance(context).getRegistrationId();
            // A null or empty id, or a failure before assignment, leaves "", so callers never get
            // null.
            if (TextUtils.isEmpty(regId)) {
                regId = "";
            }
        } catch (Exception e) {

        } catch (Error error) {

        }
        return regId;
    }
}

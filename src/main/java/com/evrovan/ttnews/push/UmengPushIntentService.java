/*
 * Receives Umeng push messages. The JSON text in the body extra becomes a UMessage, which is
 * wrapped as a Umeng PushMessage and passed to PushNotifier.dispatchMessage. A missing or
 * malformed body throws and is silently swallowed.
 */
package com.evrovan.ttnews.push;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.UmengMessageService;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public class UmengPushIntentService extends UmengMessageService {

    private static final String TAG = "Push";

    @Override
    public void onMessage(Context context, Intent intent) {
        try {
            String message = intent.getStringExtra("body");
            final UMessage msg = new UMessage(new JSONObject(message));
            PushNotifier.dispatchMessage(PushMessage.fromUMessage(msg));
        } catch (Exception | Error e) {
        }
    }
}

// Stand-in for UTrack of the Umeng push SDK: records message acknowledgements in the Android log (tag "UTrack").
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

public class UTrack {

    private static final String TAG = "UTrack";
    private static final UTrack INSTANCE = new UTrack();

    public static UTrack getInstance(Context context) {
        return INSTANCE;
    }

    public void trackMsgClick(UMessage message) {
        Log.i(TAG, "click " + message.message_id);
    }

    public void trackMsgDismissed(UMessage message) {
        Log.i(TAG, "dismissed " + message.message_id);
    }
}

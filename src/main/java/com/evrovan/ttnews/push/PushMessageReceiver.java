/*
 * Declares a broadcast receiver whose onReceive takes no action on any intent it receives.
 */
package com.evrovan.ttnews.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

// Stand-in for PushMessageReceiver of the Xiaomi push SDK: turns the broadcast com.xiaomi.mipush.RECEIVE_MESSAGE into a command result (extras "command", "result_code", "command_arguments") or a pass-through message (extras "message_id", "content").
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_RESULT_CODE = "result_code";
    public static final String EXTRA_COMMAND_ARGUMENTS = "command_arguments";
    public static final String EXTRA_MESSAGE_ID = "message_id";
    public static final String EXTRA_CONTENT = "content";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String command = intent.getStringExtra(EXTRA_COMMAND);
        if (command != null) {
            // The only command this stand-in sends is "register".
            onReceiveRegisterResult(context, new MiPushCommandMessage(command,
                    intent.getLongExtra(EXTRA_RESULT_CODE, -1L),
                    intent.getStringArrayListExtra(EXTRA_COMMAND_ARGUMENTS)));
        } else {
            onReceivePassThroughMessage(context, new MiPushMessage(
                    intent.getStringExtra(EXTRA_MESSAGE_ID), intent.getStringExtra(EXTRA_CONTENT)));
        }
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }
}

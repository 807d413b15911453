/*
 * Receives callbacks from the Xiaomi push SDK. A successful register command yields the
 * registration id, which is stored through MiPushHelper. Pass-through messages that have content
 * are wrapped as PushMessage and handed to PushNotifier.dispatchMessage. Errors in either path are
 * swallowed.
 */
package com.evrovan.ttnews.push;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.List;

public class MiPushMessageReceiver extends com.xiaomi.mipush.sdk.PushMessageReceiver {

    @Override
    public void onReceiveRegisterResult(final Context context, MiPushCommandMessage message) {
        try {
            // Only the register command with result code 0 counts as success; other commands and
            // failures fall through silently.
            if (message != null && "register".equals(message.getCommand())
                    && message.getResultCode() == 0L) {

                List<String> arguments = message.getCommandArguments();
                // The registration id is the first command argument. A null or empty argument list
                // yields null, which the next check skips.
                String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
                if (!TextUtils.isEmpty(cmdArg1)) {
                    MiPushHelper.saveRegistrationId(cmdArg1);
                }
            }
        } catch (Exception | Error e) {
        }
    }

    @Override
    public void onReceivePassThroughMessage(final Context context, MiPushMessage message) {
        // Messages without content are dropped here; dispatchMessage would also return on empty
        // content for the Mi source.
        if (message != null && !TextUtils.isEmpty(message.getContent())) {
            try {
                PushNotifier.dispatchMessage(PushMessage.fromMiPushMessage(message));
            } catch (Exception | Error e) {
            }
        }
    }
}

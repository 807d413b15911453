/*
 * Writes a level 2 entry for each arrived message id. PushLog keeps that entry only while the
 * communication log is on.
 */
package com.evrovan.udp.push.report;

import android.content.Context;

import com.evrovan.udp.push.util.PushLog;

/** Records each message that arrived in the communication log. */
public final class MessageReporter {

    private final Context context;

    private MessageReporter(Context context) {
        this.context = context;
    }

    public static MessageReporter getInstance(Context context) {
        // Builds a new instance on every call, holding whatever context is passed.
        return new MessageReporter(context);
    }

    public void recordMessage(String messageId) {
        PushLog.write(context, PushLog.buildEntry(2, "message arrived: " + messageId));
    }
}

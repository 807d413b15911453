/*
 * Wraps a message from one of three push sources with a type tag and a common message id, and
 * keeps the original object in one matching field. dispatchMessage switches on type to decide
 * which field to read, so type and the filled field must agree. The factory methods keep that
 * pairing.
 */
package com.evrovan.ttnews.push;

import com.umeng.message.entity.UMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.io.Serializable;

public class PushMessage implements Serializable {
    public static final int SOURCE_UDP = 1;
    public static final int SOURCE_UMENG = 2;
    public static final int SOURCE_MI = 3;

    /**
     * Defaults to SOURCE_UDP, but every constructor overwrites it with its argument.
     */
    public int type = SOURCE_UDP;
    public String messageId = "";

    /**
     * Each constructor sets exactly one of these three fields; the other two stay null.
     */
    public UMessage umessage = null;
    public SogouPushMessage sogouMessage = null;
    public MiPushMessage miMessage = null;

    /**
     * Each constructor reads the id from its argument, so a null argument throws
     * NullPointerException.
     */
    public PushMessage(int pushSource, SogouPushMessage sp) {
        type = pushSource;
        sogouMessage = sp;
        messageId = sp.messageId;
    }

    public PushMessage(int pushSource, UMessage um) {
        type = pushSource;
        umessage = um;
        messageId = um.message_id;
    }

    public PushMessage(int pushSource, MiPushMessage miMessage) {
        type = pushSource;
        this.miMessage = miMessage;
        messageId = miMessage.getMessageId();
    }

    public static PushMessage fromSogouMessage(SogouPushMessage sp) {
        return new PushMessage(SOURCE_UDP, sp);
    }

    public static PushMessage fromUMessage(UMessage um) {
        return new PushMessage(SOURCE_UMENG, um);
    }

    public static PushMessage fromMiPushMessage(MiPushMessage miMessage) {
        return new PushMessage(SOURCE_MI, miMessage);
    }

    /**
     * Any type other than Umeng or Mi, including SOURCE_UDP, maps to "upd". The name goes into
     * stats maps and log lines.
     */
    public String getSourceName() {
        return type == SOURCE_UMENG ? "umeng" : (type == SOURCE_MI ? "mi" : "upd");
    }

    /**
     * Same mapping as getSourceName, for callers that hold only the int, such as the click handler
     * working from a deserialized PushExtra.
     */
    public static String sourceNameOf(int type) {
        return type == SOURCE_UMENG ? "umeng" : (type == SOURCE_MI ? "mi" : "upd");
    }

    public String getMessageId() {
        return messageId;
    }
}

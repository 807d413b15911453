/*
 * Holds the small serializable part of a push message that travels in a notification's click
 * intent. The click handler uses it to report back to the source that delivered the message. Only
 * the fields for the message's type are filled; the rest keep their empty-string defaults.
 */
package com.evrovan.ttnews.push;

import com.umeng.message.entity.UMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.io.Serializable;

import org.json.JSONObject;

public class PushExtra implements Serializable {
    /**
     * One of the PushMessage SOURCE_ constants; it decides which of the fields below are
     * meaningful.
     */
    public int type;
    public String appId = "";
    public String messageId = "";
    public String rawJson = "";
    public String miMessageId = "";

    public static PushExtra fromSogouMessage(SogouPushMessage sp) {
        PushExtra pe = new PushExtra();
        pe.type = PushMessage.SOURCE_UDP;
        pe.appId = sp.appId;
        pe.messageId = sp.messageId;
        return pe;
    }

    public static PushExtra fromUMessage(UMessage um) {
        PushExtra pe = new PushExtra();
        pe.type = PushMessage.SOURCE_UMENG;
        // Keeps the whole Umeng message as JSON text, which toUMessage rebuilds when needed.
        pe.rawJson = um.getRaw().toString();
        return pe;
    }

    public static PushExtra fromMiPushMessage(MiPushMessage miMessage) {
        PushExtra pe = new PushExtra();
        pe.type = PushMessage.SOURCE_MI;
        pe.miMessageId = miMessage.getMessageId();
        return pe;
    }

    /**
     * Returns null instead of throwing when rawJson is empty or not valid JSON, as it is for
     * extras from the other two sources.
     */
    public UMessage toUMessage() {
        try {
            return new UMessage(new JSONObject(rawJson));
        } catch (Exception ex) {
            return null;
        }
    }
}

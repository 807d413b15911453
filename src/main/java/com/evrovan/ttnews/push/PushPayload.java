/*
 * Holds the display fields of a push message and is serializable. parse fills it from the keys
 * mid, type, style, title, content, iconurl and action, and keeps the action object both as JSON
 * text and as its aid. PushNotifier builds it from incoming JSON or by hand for the test push. It
 * then reads it when posting the notification and filling the click intent.
 */
package com.evrovan.ttnews.push;

import java.io.Serializable;

import org.json.JSONObject;

public class PushPayload implements Serializable {
    private long msgId;
    /**
     * The defaults of 1 for type and style apply only to hand-built payloads; parse overwrites
     * them, with 0 for missing keys.
     */
    private int type = 1;
    private int style = 1;
    private String title = "";
    private String content = "";
    private String iconUrl = "";
    private String action = "";
    private int aid;

    /**
     * Returns null only for a null object. Fields are set in order, so a missing action makes
     * action.toString() throw after title, content and iconurl are already set. The exception is
     * printed, and the partial payload comes back with an empty action and aid 0.
     */
    public static PushPayload parse(JSONObject rootObject) {
        if (rootObject == null) {
            return null;
        }
        PushPayload pp = new PushPayload();
        try {
            pp.setMsgId(rootObject.optLong("mid"));
            pp.setType(rootObject.optInt("type"));
            pp.setStyle(rootObject.optInt("style"));
            pp.setTitle(rootObject.optString("title"));
            pp.setContent(rootObject.optString("content"));
            pp.setIconUrl(rootObject.optString("iconurl"));
            JSONObject action = rootObject.optJSONObject("action");
            pp.setAction(action.toString());
            pp.setAid(action.optInt("aid"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pp;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public int getAid() {
        return aid;
    }

    public void setAid(int aid) {
        this.aid = aid;
    }
}

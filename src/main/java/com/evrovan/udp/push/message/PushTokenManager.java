/*
 * Wraps one JSON message line from the poll. Each getter reads one key with optString, so a
 * missing key gives "" and a number comes back as its text.
 */
package com.evrovan.udp.push.message;

import org.json.JSONObject;

/** A message as the push server sends it: {"id","app_id","type","send_times","payload","data","key"}. */
public final class PushTokenManager {

    /**
     * Kept as given, with no validation, so each getter parses nothing until it is called.
     */
    private final JSONObject json;

    public PushTokenManager(JSONObject json) {
        this.json = json;
    }

    public String getMessageId() {
        return json.optString("id");
    }

    public String getAppId() {
        return json.optString("app_id");
    }

    /** "0" a payload for the app, "1" a notification. */
    public String getType() {
        return json.optString("type");
    }

    public String getSendTimes() {
        return json.optString("send_times");
    }

    public String getPayload() {
        return json.optString("payload");
    }

    public String getData() {
        return json.optString("data");
    }

    public String getMessageKey() {
        return json.optString("key");
    }
}

// Stand-in for UMessage of the Umeng push SDK: a push message read from its JSON, {"msg_id": "...", "body": {"custom": "..."}}.
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class UMessage {

    public String message_id;
    public String custom;
    private final JSONObject mRaw;

    public UMessage(JSONObject json) throws JSONException {
        mRaw = json;
        message_id = json.getString("msg_id");
        custom = json.getJSONObject("body").optString("custom");
    }

    public JSONObject getRaw() {
        return mRaw;
    }
}

/*
 * Reads the whole body as text and parses it as one JSON object; anything else throws.
 */
package com.taltevel.common.net.http.request;

import org.json.JSONObject;

import okhttp3.ResponseBody;

/** The body as one JSON object. */
public class JsonObjectParser implements ResponseParser<JSONObject> {
    @Override
    public JSONObject parseBody(ResponseBody body) throws Exception {
        return new JSONObject(body.string());
    }
}

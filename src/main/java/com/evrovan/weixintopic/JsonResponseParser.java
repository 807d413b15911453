package com.evrovan.weixintopic;

import com.taltevel.common.net.http.request.ResponseParser;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the news server's envelope {"status":1,"result":X} and hands X to parseJson. Any other
 * status fails the request with a ResponseStatusException carrying it.
 */
public abstract class JsonResponseParser<T> implements ResponseParser<T> {

    @Override
    public T parseBody(ResponseBody body) throws Exception {
        JSONObject json = new JSONObject(body.string());
        int status = json.optInt("status", -1);
        if (status != 1) {
            throw new ResponseStatusException(status);
        }
        return parseJson(json.getJSONObject("result"));
    }

    public abstract T parseJson(JSONObject json) throws JSONException;

    public static class ResponseStatusException extends Exception {
        public final int errorCode;

        public ResponseStatusException(int errorCode) {
            super("status " + errorCode);
            this.errorCode = errorCode;
        }
    }
}

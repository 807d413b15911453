package com.taltevel.common.net.http.base;

import com.taltevel.common.net.http.request.ParsedResponseCallback;
import com.taltevel.common.net.http.request.Response;

import org.json.JSONObject;

/** A ParsedResponseCallback over a JSON response whose result arrives as onSuccess. */
public abstract class ResponseCallback<B> extends ParsedResponseCallback<JSONObject, B> {

    public abstract void onSuccess(Response<JSONObject> response, B result);

    @Override
    public void onResult(Response<JSONObject> response, B result) {
        onSuccess(response, result);
    }
}

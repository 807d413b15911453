package com.taltevel.common.net.http.base;

import com.taltevel.common.net.http.request.ConvertCallback;
import com.taltevel.common.net.http.request.Response;

import org.json.JSONObject;

/** A ConvertCallback over a JSON response, under the names parse and onSuccess. */
public abstract class ResponseCallback<B> extends ConvertCallback<JSONObject, B> {

    public abstract B parse(Response<JSONObject> response);

    public abstract void onSuccess(Response<JSONObject> response, B result);

    @Override
    public B convert(Response<JSONObject> response) {
        return parse(response);
    }

    @Override
    public void onResponse(Response<JSONObject> response, B result) {
        onSuccess(response, result);
    }
}

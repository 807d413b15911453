package com.taltevel.common.net.http.core;

import com.taltevel.common.net.http.request.ConvertCallback;
import com.taltevel.common.net.http.request.Response;

/** A ConvertCallback over a text response, with onResult and onFail on the main looper. */
public abstract class ResponseCallback<B> extends ConvertCallback<String, B> {

    public abstract void onResult(Response<String> response, B result);

    public abstract void onFail(Response<String> response);

    @Override
    public void onResponse(Response<String> response, B result) {
        onResult(response, result);
    }

    @Override
    public void onFailure(Response<String> response) {
        onFail(response);
    }
}

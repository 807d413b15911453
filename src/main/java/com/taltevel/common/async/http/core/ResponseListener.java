package com.taltevel.common.async.http.core;

import com.taltevel.common.net.http.request.Response;
import com.taltevel.common.net.http.request.ResponseCallback;

/**
 * A ResponseCallback with an onCache step. No response cache is kept, so every successful network
 * response goes to onSuccess first (which may keep it), then to onCache (which may use it up).
 */
public interface ResponseListener<T> extends ResponseCallback<T> {

    default void onCache(Response<T> response) {
    }

    @Override
    default void onResponse(Response<T> response) {
        ResponseCallback.super.onResponse(response);
        if (response.isSuccess()) {
            onCache(response);
        }
    }
}

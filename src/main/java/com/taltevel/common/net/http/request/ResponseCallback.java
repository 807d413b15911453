package com.taltevel.common.net.http.request;

/**
 * Receives the result of an HttpRequest. Every hook is optional. onResponseInBackground runs off
 * the main thread, and only for a successful response; if it throws, the response turns into a
 * failure carrying that cause. Then onResponse runs on the main looper and, unless overridden,
 * hands the response to onSuccess or onFailure.
 */
public interface ResponseCallback<T> {

    default void onResponseInBackground(Response<T> response) {
    }

    default void onResponse(Response<T> response) {
        if (response.isSuccess()) {
            onSuccess(response);
        } else {
            onFailure(response);
        }
    }

    default void onSuccess(Response<T> response) {
    }

    default void onFailure(Response<T> response) {
    }
}

package com.taltevel.common.net.http.request;

/**
 * Splits failures in two: onFailure when the server answered (a non-2xx status or a body that did
 * not parse), onError when no answer came at all.
 */
public interface BaseResponseCallback<T> extends ResponseCallback<T> {

    @Override
    default void onResponse(Response<T> response) {
        if (response.isSuccess()) {
            onSuccess(response);
        } else if (response.getCode() == 0) {
            onError(response);
        } else {
            onFailure(response);
        }
    }

    default void onError(Response<T> response) {
    }
}

package com.taltevel.common.net.http.request;

/**
 * A callback that turns a successful response into a result B off the main thread (convert), then
 * gets both on the main looper (onResponse). A failed response, or a convert that throws, goes to
 * onFailure instead.
 */
public abstract class ConvertCallback<A, B> implements ResponseCallback<A> {

    public abstract B convert(Response<A> response);

    public abstract void onResponse(Response<A> response, B result);

    /** Called by HttpRequest off the main thread; returns what then runs on the main looper. */
    Runnable convertInBackground(final Response<A> response) {
        if (!response.isSuccess()) {
            return () -> onFailure(response);
        }
        try {
            final B result = convert(response);
            return () -> onResponse(response, result);
        } catch (RuntimeException e) {
            final Response<A> failed = new ResponseImpl<>(null, response.getCode(), e);
            return () -> onFailure(failed);
        }
    }
}

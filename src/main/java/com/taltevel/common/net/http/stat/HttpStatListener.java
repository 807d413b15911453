package com.taltevel.common.net.http.stat;

import java.net.URI;

/**
 * Hears of every finished HttpRequest, with its duration in ms. Registered through
 * HttpRequests.setStatListener. Called off the main thread.
 */
public abstract class HttpStatListener {

    public abstract void onSuccess(URI uri, long duration);

    /** code is the HTTP status, or 0 when no answer came. */
    public abstract void onFailure(URI uri, long duration, int code, Throwable throwable);
}

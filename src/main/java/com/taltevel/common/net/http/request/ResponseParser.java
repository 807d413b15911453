package com.taltevel.common.net.http.request;

import okhttp3.ResponseBody;

/**
 * Turns the body of a 2xx answer into the response data. Runs off the main thread; whatever it
 * throws becomes the response's error.
 */
public interface ResponseParser<T> {
    T parseBody(ResponseBody body) throws Exception;
}

package com.taltevel.common.net.http.request;

/**
 * The outcome of one HttpRequest: the parsed data on success, otherwise the error that ended it.
 */
public interface Response<T> {

    /** True when the server answered 2xx and the body parsed. */
    boolean isSuccess();

    T getData();

    /** The same parsed data as getData; some callers read it under this name. */
    T getBody();

    /** The HTTP status, or 0 when no answer came. */
    int getCode();

    /** Why the request failed; null on success. */
    Throwable getError();
}

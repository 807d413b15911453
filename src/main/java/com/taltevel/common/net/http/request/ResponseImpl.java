/*
 * Holds the outcome of one request as given to its constructor.
 */
package com.taltevel.common.net.http.request;

public class ResponseImpl<T> implements Response<T> {
    private final T data;
    private final int code;
    private final Throwable error;

    public ResponseImpl(T data, int code, Throwable error) {
        this.data = data;
        this.code = code;
        this.error = error;
    }

    @Override
    public boolean isSuccess() {
        // Success depends only on error being null, whatever the code: code 404 with an error
        // fails.
        return error == null;
    }

    @Override
    public T getData() {
        return data;
    }

    @Override
    public T getBody() {
        return data;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public Throwable getError() {
        return error;
    }

    @Override
    public String toString() {
        // The data is left out of the text.
        return "Response{code=" + code + ", error=" + error + "}";
    }
}

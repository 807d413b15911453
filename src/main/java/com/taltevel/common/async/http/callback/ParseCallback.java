package com.taltevel.common.async.http.callback;

import com.taltevel.common.net.http.request.ConvertCallback;
import com.taltevel.common.net.http.request.Response;

/** A ConvertCallback under the names parse (off the main thread) and onParsed. */
public abstract class ParseCallback<T, R> extends ConvertCallback<T, R> {

    public abstract R parse(Response<T> response);

    public abstract void onParsed(Response<T> response, R result);

    @Override
    public R convert(Response<T> response) {
        return parse(response);
    }

    @Override
    public void onResponse(Response<T> response, R result) {
        onParsed(response, result);
    }
}

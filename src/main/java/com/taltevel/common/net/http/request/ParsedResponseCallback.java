package com.taltevel.common.net.http.request;

/** A ConvertCallback under the names parse (off the main thread) and onResult. */
public abstract class ParsedResponseCallback<A, B> extends ConvertCallback<A, B> {

    public abstract B parse(Response<A> response);

    public abstract void onResult(Response<A> response, B result);

    @Override
    public B convert(Response<A> response) {
        return parse(response);
    }

    @Override
    public void onResponse(Response<A> response, B result) {
        onResult(response, result);
    }
}

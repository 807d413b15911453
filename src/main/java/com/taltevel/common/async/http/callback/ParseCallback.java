/*
 * Lets subclasses implement onParsed instead of onResult. onResult passes the response and its
 * parsed result through unchanged.
 */
package com.taltevel.common.async.http.callback;

import com.taltevel.common.net.http.request.ParsedResponseCallback;
import com.taltevel.common.net.http.request.Response;

/** A ParsedResponseCallback whose result arrives as onParsed. */
public abstract class ParseCallback<T, R> extends ParsedResponseCallback<T, R> {

    public abstract void onParsed(Response<T> response, R result);

    @Override
    public void onResult(Response<T> response, R result) {
        onParsed(response, result);
    }
}

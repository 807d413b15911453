/*
 * Reads the whole body as one string, decoded by the body's charset.
 */
package com.taltevel.common.net.http.request;

import java.io.IOException;

import okhttp3.ResponseBody;

/** The body as text. */
public class StringParser implements ResponseParser<String> {
    @Override
    public String parseBody(ResponseBody body) throws IOException {
        return body.string();
    }
}

/*
 * Sends each request line, its headers and any body to the Android debug log.
 */
package com.evrovan.udp.push.util;

import android.content.Context;

import java.util.Arrays;

import org.apache.http.Header;

/** Logs the requests of the SDK's HTTP client (HttpRequest). */
public final class HttpLogger {

    private static final HttpLogger instance = new HttpLogger();

    /**
     * The context is ignored; every caller gets the same instance.
     */
    public static HttpLogger getInstance(Context context) {
        return instance;
    }

    public void logRequest(String requestLine, Header[] headers, String body) {
        PushLog.log("HttpLogger", requestLine + " " + Arrays.toString(headers) + (body == null ? "" : " " + body));
    }
}

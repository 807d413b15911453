package com.taltevel.common.net.http.request;

import com.taltevel.common.net.http.stat.HttpStatListener;

/**
 * Starts a request: HttpRequests.get(url).parser(p).enqueue(callback). Without a parser the body
 * is read as text.
 */
public final class HttpRequests {

    static volatile HttpStatListener statListener;

    private HttpRequests() {
    }

    public static HttpRequest.Builder<String> get(String url) {
        return new HttpRequest.Builder<>("GET", url, new StringParser());
    }

    public static HttpRequest.Builder<String> post(String url) {
        return new HttpRequest.Builder<>("POST", url, new StringParser());
    }

    public static HttpRequest.Builder<String> delete(String url) {
        return new HttpRequest.Builder<>("DELETE", url, new StringParser());
    }

    /** Every finished request is reported to this listener; null for none. */
    public static void setStatListener(HttpStatListener listener) {
        statListener = listener;
    }
}

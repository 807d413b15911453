/*
 * Sends one request, parses the body and hands a Response to the callback. enqueue builds the
 * okhttp call and saves it for cancel; okhttp's callback turns the outcome into a Response,
 * reports it to the stats listener, then deliver runs any background hook on that thread and posts
 * the callback to the main looper. Status 0 means no answer came: a bad URL or a network error.
 */
package com.taltevel.common.net.http.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taltevel.common.net.http.stat.HttpStatListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * One HTTP call over okhttp. Nothing is sent until enqueue. The body is parsed, and the callback's
 * background hook runs, on okhttp's thread; the callback itself runs on the main looper. Every
 * error (a bad URL, no answer, a non-2xx status, a parse failure) reaches the callback as a failed
 * Response carrying its cause.
 */
public class HttpRequest<T> implements RequestHandle {

    /**
     * One client is shared by every request.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String method;
    private final String url;
    private final RequestBody body;
    private final ResponseParser<T> parser;
    /**
     * Written by enqueue and read by cancel, possibly on another thread; it stays null before
     * enqueue and when building the request fails, so cancel then does nothing.
     */
    private volatile Call call;

    HttpRequest(String method, String url, RequestBody body, ResponseParser<T> parser) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.parser = parser;
    }

    /** Sends the request. A null callback is allowed: the request is sent and its result dropped. */
    public HttpRequest<T> enqueue(final ResponseCallback<T> callback) {
        final long start = System.currentTimeMillis();
        try {
            // okhttp throws IllegalArgumentException for a malformed URL, or for a method and body
            // that do not fit, such as GET with a body.
            call = CLIENT.newCall(new Request.Builder().url(url).method(method, body).build());
        } catch (IllegalArgumentException e) {
            // This failure never reaches the stats listener, and deliver runs here on the caller's
            // thread; only the callback itself is posted.
            deliver(new ResponseImpl<T>(null, 0, e), callback);
            return this;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport error gets code 0, which BaseResponseCallback sends to onError
                // rather than onFailure.
                done(call, new ResponseImpl<T>(null, 0, e));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                done(call, parse(response));
            }

            private void done(Call call, Response<T> result) {
                // Read once so a listener set to null in the meantime is not used after the check.
                HttpStatListener stat = HttpRequests.statListener;
                if (stat != null) {
                    long duration = System.currentTimeMillis() - start;
                    if (result.isSuccess()) {
                        stat.onSuccess(call.request().url().uri(), duration);
                    } else {
                        // The code is 0 when no answer came.
                        stat.onFailure(call.request().url().uri(), duration, result.getCode(), result.getError());
                    }
                }
                deliver(result, callback);
            }
        });
        return this;
    }

    @Override
    public void cancel() {
        Call c = call;
        if (c != null) {
            c.cancel();
        }
    }

    /**
     * Runs on okhttp's thread; the try block closes the body on every path, including a parser
     * exception.
     */
    private Response<T> parse(okhttp3.Response response) {
        int code = response.code();
        try (ResponseBody responseBody = response.body()) {
            if (!response.isSuccessful()) {
                // A 404 becomes an IOException such as "HTTP 404 Not Found", with code 404 and no
                // data.
                return new ResponseImpl<>(null, code, new IOException("HTTP " + code + " " + response.message()));
            }
            return new ResponseImpl<>(parser.parseBody(responseBody), code, null);
        } catch (Exception e) {
            // A body that fails to parse keeps its status: a 200 with bad JSON gives code 200 with
            // the JSON error.
            return new ResponseImpl<>(null, code, e);
        }
    }

    private static <T> void deliver(Response<T> response, ResponseCallback<T> callback) {
        if (callback == null) {
            return;
        }
        // For a ConvertCallback, convertInBackground runs now, on this thread, and only the
        // Runnable it returns is posted.
        if (callback instanceof ConvertCallback) {
            MAIN.post(((ConvertCallback<T, ?>) callback).convertInBackground(response));
            return;
        }
        // onResponseInBackground runs only for a success; a RuntimeException from it turns the
        // response into a failure with the same code.
        if (response.isSuccess()) {
            try {
                callback.onResponseInBackground(response);
            } catch (RuntimeException e) {
                response = new ResponseImpl<>(null, response.getCode(), e);
            }
        }
        // The lambda needs a final copy of the possibly replaced response.
        final Response<T> result = response;
        MAIN.post(() -> callback.onResponse(result));
    }

    public static class Builder<T> {
        private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

        private final String method;
        private final String url;
        private final ResponseParser<T> parser;
        private RequestBody body;

        Builder(String method, String url, ResponseParser<T> parser) {
            this.method = method;
            this.url = url;
            this.parser = parser;
        }

        /** okhttp needs no context; the callers' chains pass one. */
        public Builder<T> context(Context context) {
            return this;
        }

        /**
         * Returns a new builder typed by the new parser, carrying the body set so far; this
         * builder is left as it is.
         */
        public <R> Builder<R> parser(ResponseParser<R> parser) {
            Builder<R> builder = new Builder<>(method, url, parser);
            builder.body = body;
            return builder;
        }

        /** A text body, sent as text/plain UTF-8. */
        public Builder<T> body(String body) {
            this.body = RequestBody.create(TEXT, body);
            return this;
        }

        /** Any okhttp body, e.g. a FormBody. */
        public Builder<T> body(RequestBody body) {
            this.body = body;
            return this;
        }

        public HttpRequest<T> build() {
            return new HttpRequest<>(method, url, body, parser);
        }

        /**
         * A shortcut for build().enqueue(callback).
         */
        public HttpRequest<T> enqueue(ResponseCallback<T> callback) {
            return build().enqueue(callback);
        }
    }
}

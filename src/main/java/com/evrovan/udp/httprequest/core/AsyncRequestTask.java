package com.evrovan.udp.httprequest.core;

import com.evrovan.udp.httprequest.request.ResponseCallback;

import java.util.concurrent.Executor;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

/** A SyncRequestTask run on an executor; the callback is called on the executor's thread. */
public class AsyncRequestTask extends SyncRequestTask {

    public AsyncRequestTask(AbstractHttpClient client, HttpContext context, ResponseCallback callback,
                            HttpRequestBase request, int method) {
        super(client, context, callback, request, method);
    }

    public void execute(Executor executor, final HttpRequestBase request) {
        executor.execute(() -> send(request));
    }
}

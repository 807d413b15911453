package com.evrovan.udp.httprequest.core;

import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;

/** Apache's standard policy: up to 3 retries, only of requests not yet sent or idempotent. */
public class RetryHandler extends DefaultHttpRequestRetryHandler {
}

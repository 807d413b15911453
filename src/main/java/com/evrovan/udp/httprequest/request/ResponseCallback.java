package com.evrovan.udp.httprequest.request;

/**
 * Gets the HTTP status and body text of a finished HttpRequest, on the thread that ran it. When no
 * answer came, code is 0 and message names the exception.
 */
public interface ResponseCallback {
    void onResponse(int code, String message);
}

package com.evrovan.udp.httprequest.request;

/** Stands in for a missing callback: the result is dropped. */
public class DefaultResponseCallback implements ResponseCallback {
    @Override
    public void onResponse(int code, String message) {
    }
}

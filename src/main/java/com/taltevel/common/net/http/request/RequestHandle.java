/*
 * A call in flight that can be stopped; HttpRequest cancels its okhttp call.
 */
package com.taltevel.common.net.http.request;

public interface RequestHandle {
    void cancel();
}

package com.taltevel.common.async.http.callback;

import com.taltevel.common.net.http.request.Response;
import com.taltevel.common.net.http.request.ResponseCallback;

/** A ResponseCallback whose background hook is named onReceived. */
public interface DataCallback<T> extends ResponseCallback<T> {

    /** Off the main thread, for a successful response, before onSuccess. */
    default void onReceived(Response<T> response) {
    }

    @Override
    default void onResponseInBackground(Response<T> response) {
        onReceived(response);
    }
}

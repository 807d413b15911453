/*
 * Declares a report of a user's action on a query at a given list position.
 */
package com.evrovan.pingback;

import android.content.Context;

public interface PingBackSender {

    /**
     * 上报用户对某个关键词在指定位置上的操作
     */
    void send(Context context, String query, int position);
}

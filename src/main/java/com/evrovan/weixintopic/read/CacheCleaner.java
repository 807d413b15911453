package com.evrovan.weixintopic.read;

import com.evrovan.base.JsInvoker;

/**
 * Drops what a closed reader page left behind.
 */
public class CacheCleaner {

    public static void clear() {
        // The page markup the bridge captured for the rewrite in WeixinHeadlineReadFirstFrag.
        JsInvoker.curHtml = null;
    }
}

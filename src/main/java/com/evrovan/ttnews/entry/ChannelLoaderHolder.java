/*
 * Lazily builds one process-wide ChannelListLoader from the PingBackProviders.getWeixinTopic()
 * provider and a loader from NewsDataLoaderFactory, and lets refresh() reach that loader once it
 * exists.
 */
package com.evrovan.ttnews.entry;

import android.content.Context;

import com.evrovan.pingback.PingBackProviders;
import com.evrovan.weixintopic.read.cache.NewsDataLoaderFactory;

public class ChannelLoaderHolder {
    private static ChannelLoader instance = null;

    /**
     * Only the first call's context is used; later calls return the same loader whatever context
     * they pass.
     */
    public static ChannelLoader getLoader(Context context) {
        if (instance == null) {
            synchronized (ChannelLoaderHolder.class) {
                if (instance == null) {
                    instance = new ChannelListLoader(PingBackProviders.getWeixinTopic(), NewsDataLoaderFactory.create(context));
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing until getLoader has run at least once.
     */
    public static void refresh() {
        if (instance != null) {
            instance.refresh();
        }
    }
}

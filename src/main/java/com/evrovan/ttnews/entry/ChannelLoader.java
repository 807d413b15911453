/*
 * Contract for a loader of channel data; results come back through LoadCallback, which receives a
 * flag for whether cached data exists plus a ChannelData that may be null.
 */
package com.evrovan.ttnews.entry;

import android.content.Context;
import android.support.annotation.Nullable;

public interface ChannelLoader {
    /**
     * 刷新数据
     */
    void refresh();

    /**
     * 加载数据
     *
     * @param context 上下文
     * @param callback 回调
     */
    void load(Context context, LoadCallback callback);

    interface LoadCallback {
        void onLoaded(boolean hasCache, @Nullable ChannelData data);
    }

    void loadCached(LoadCallback callback);
    void loadRemote(LoadCallback callback);
}

package com.evrovan.weixintopic.read.cache;

import android.os.Bundle;

import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.read.entity.FeedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads a channel's feed: newest pages from the server, older ones from the local cache or the
 * server. ArticleListLoader implements it; loadVideos/loadMoreVideos serve the video feed.
 */
public interface ArticleListContract {

    boolean isMoreFromBottom();

    boolean isRefreshing();

    boolean isPullUpRunning();

    void loadNewest(ArrayList<FeedItem> items, ChannelEntity channel, PullDownCallback callback);

    void loadVideos(ArrayList<FeedItem> items, ChannelEntity channel, PullDownCallback callback);

    void mergeAndNotify(ArrayList<FeedItem> netItems, ArrayList<FeedItem> localItems, PullDownCallback callback);

    int getStartStreamId(List<FeedItem> list, ChannelEntity channel);

    void loadMore(ArrayList<FeedItem> items, ChannelEntity channel, LoadMoreCallback callback);

    void loadMoreVideos(ArrayList<FeedItem> items, ChannelEntity channel, LoadMoreCallback callback);

    void loadLocalAsync(ArrayList<FeedItem> items, ChannelEntity channel, LoadListCallback callback);

    void saveState(Bundle outState);

    void restoreState(Bundle savedInstanceState);

    interface PullDownCallback {
        void onSuccess(int newItemCount, boolean isSameTailStreamId);

        void onNoChange();

        void onFailure(boolean isNetworkError);
    }

    interface LoadMoreCallback {
        /** Local rows were appended; 1 = from the cache, 2/3 = fallback after the server gave nothing. */
        void onLocalLoaded(int code);

        void onNetLoaded();

        /** 1/2 = nothing more, 3 = failed, 4 = failed with a network error. */
        void onLoadFailed(int code);
    }

    interface LoadListCallback {
        void onLoaded(ArrayList<FeedItem> items);
    }
}

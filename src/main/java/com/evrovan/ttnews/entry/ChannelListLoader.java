/*
 * Supplies channel data to a LoadCallback from three sources. loadCached reads the local channel
 * table on a background task, loadRemote loads channels through ChannelDao, and load fetches an
 * entry list for the recommend channel over the network. Success reaches the callback as true with
 * the data, and errors as false with null. The mRetried flag is shared between load and refresh:
 * until the first non-empty cached response arrives, load passes true to the API and validates the
 * cached channels, and refresh re-arms that behaviour.
 */
package com.evrovan.ttnews.entry;

import android.content.Context;

import com.evrovan.weixintopic.NewsApi;
import com.evrovan.weixintopic.channel.ChannelDao;
import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.channel.ChannelTable;
import com.evrovan.weixintopic.read.cache.ArticleListContract;
import com.evrovan.weixintopic.read.cache.ChannelCacheManager;
import com.evrovan.weixintopic.read.cache.NewsDao;
import com.evrovan.weixintopic.read.cache.VideoDataCenter;
import com.taltevel.common.async.ThreadUtils;
import com.taltevel.common.net.http.request.Response;
import com.taltevel.common.async.http.core.ResponseListener;
import com.taltevel.common.util.ListUtil;

import java.util.ArrayList;

public class ChannelListLoader implements ChannelLoader {

    private NewsApi mApi;

    private ArticleListContract mFeedLoader;

    /**
     * Starts false and turns true on the first onCache that carries a non-empty channel list.
     * While it is false, fetchEntryList receives true and the cache validation branch runs. Only
     * refresh sets it back to false.
     */
    private boolean mRetried = false;

    public ChannelListLoader(NewsApi api, ArticleListContract feedLoader) {
        this.mApi = api;
        this.mFeedLoader = feedLoader;
    }

    @Override
    public void loadCached(final LoadCallback callback) {

        ChannelEntity.createRecommend().getKey();

        // doInBackground runs the table query off the calling thread, and onPostExecute then
        // delivers the result.
        ThreadUtils.execute(new ThreadUtils.Task<ChannelData>() {

            @Override
            public ChannelData doInBackground() {
                ArrayList<ChannelEntity> channels = ChannelTable.queryAll();
                ChannelData channel = new ChannelData();
                channel.setChannels(channels);
                return channel;
            }

            @Override
            public void onPostExecute(ChannelData result) {
                // An empty or null list is still reported as success; only the cache write is
                // skipped.
                if (ListUtil.isNotEmpty(result.getChannels())) {
                    ChannelCacheManager.getInstance().saveCache(result.getChannels());
                }
                callback.onLoaded(true, result);
            }

            @Override
            public void onError(Exception e) {
                // Any exception from the query becomes a failed load with no data.
                callback.onLoaded(false, null);
            }
        });
    }

    @Override
    public void loadRemote(final LoadCallback callback) {
        // Has the same shape as loadCached, but reads through ChannelDao and stores non-empty
        // lists in VideoDataCenter instead of ChannelCacheManager.
        ThreadUtils.execute(new ThreadUtils.Task<ChannelData>() {

            @Override
            public ChannelData doInBackground() {
                ArrayList<ChannelEntity> channels = ChannelDao.loadChannels();
                ChannelData channel = new ChannelData();
                channel.setChannels(channels);
                return channel;
            }

            @Override
            public void onPostExecute(ChannelData result) {
                if (ListUtil.isNotEmpty(result.getChannels())) {
                    VideoDataCenter.getInstance().saveChannels(result.getChannels());
                }
                callback.onLoaded(true, result);
            }

            @Override
            public void onError(Exception e) {
                callback.onLoaded(false, null);
            }
        });
    }

    @Override
    public void load(Context context, final LoadCallback callback) {

        final ChannelEntity channel = ChannelEntity.createRecommend();

        String key = channel.getKey();

        // The starting stream id comes from the cached data for the recommend channel's key, as
        // mFeedLoader interprets it together with that channel.
        int streamId = mFeedLoader.getStartStreamId(ChannelCacheManager.getInstance().getChannelData(key), channel);

        mApi.fetchEntryList(context, !mRetried, streamId, new ResponseListener<ChannelData>() {
            @Override
            public void onCache(Response<ChannelData> response) {
                // Only the first non-empty cached response after construction or refresh is
                // checked. If isCacheValid rejects its channels, they are set to null, so the
                // callback still gets success but without channels. Later onCache calls pass the
                // data through untouched.
                if (!mRetried && ListUtil.isNotEmpty(response.getData().getChannels())) {
                    mRetried = true;
                    if (ChannelCacheManager.getInstance().isCacheValid(response.getData().getChannels())) {
                        ChannelCacheManager.getInstance().saveCache(response.getData().getChannels());
                    } else {
                        response.getData().setChannels(null);
                    }
                }

                callback.onLoaded(true, response.getData());
            }

            @Override
            public void onFailure(Response<ChannelData> response) {
                callback.onLoaded(false, null);
            }

            // Never calls the callback. It only persists fresh data: non-empty channels replace
            // the whole channel table, and non-empty entities are saved under the recommend
            // channel.
            @Override
            public void onSuccess(Response<ChannelData> response) {

                if(ListUtil.isNotEmpty(response.getData().getChannels())) {
                    ChannelTable.replaceAll(response.getData().getChannels());
                }

                if(ListUtil.isNotEmpty(response.getData().getEntities())) {
                    NewsDao.saveNews(response.getData().getEntities(),channel);
                }
            }
        });
    }

    @Override
    public void refresh() {
        // Makes the next load pass true to the API again and re-run cache validation.
        mRetried = false;
    }
}

/*
 * Loads a channel's article or video feed for a list screen, combining network pages with rows
 * cached through NewsDao. A pull-down (loadNewest, loadVideos) requests rows from the first valid
 * shown row onward, saves the response in the background, and then mergeAndNotify puts the new
 * rows in front of the shown ones, with a placeholder row marking the boundary. A pull-up
 * (loadMore, loadMoreVideos) first reads cached rows on a worker task through loadLocalAsync.
 * Those rows are appended if they continue the shown list; otherwise the network is asked for the
 * next page, and the cached rows serve as a fallback. The refreshing and pullUpRunning flags drop
 * overlapping requests of each kind, and every merge rewrites the caller's list in place and
 * empties the list merged into it.
 */
package com.evrovan.weixintopic.read.cache;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.evrovan.log.Logger;
import com.evrovan.weixintopic.JsonResponseParser;
import com.evrovan.weixintopic.NewsApi;
import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.read.entity.ChannelFeed;
import com.evrovan.weixintopic.read.entity.FeedItem;
import com.evrovan.weixintopic.read.entity.NewsEntity;
import com.taltevel.common.async.ThreadUtils;
import com.taltevel.common.net.http.request.Response;
import com.taltevel.common.net.http.request.ResponseCallback;
import com.taltevel.common.util.ListUtil;

import java.util.ArrayList;
import java.util.List;

public class ArticleListLoader implements ArticleListContract {
    private final Context context;
    /**
     * Set when a pull-up starts and cleared on every completion path, including the local-only and
     * empty-list exits; while it is set, loadMore and loadMoreVideos return without calling their
     * callback.
     */
    private boolean pullUpRunning = false;
    /**
     * Shared by loadNewest and loadVideos, so an article pull-down and a video pull-down never run
     * at the same time; it is cleared in both onSuccess and onFailure.
     */
    private boolean refreshing = false;
    /**
     * Reset at the start of every pull-down and network pull-up, and set only when a network
     * pull-up returned no rows and the cached fallback added none; it is kept across instance
     * state through saveState and restoreState.
     */
    private boolean moreFromBottom = false;
    private NewsApi requester;

    public ArticleListLoader(Context context, NewsApi requester) {
        this.context = context;
        this.requester = requester;
    }

    @Override
    public boolean isMoreFromBottom() {
        return moreFromBottom;
    }

    @Override
    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public boolean isPullUpRunning() {
        return pullUpRunning;
    }

    /**
     * 加载数据
     */
    @Override
    public void loadNewest(final ArrayList<FeedItem> items, final ChannelEntity channel,
                           final PullDownCallback callback) {
        // A pull-down made while one is in flight is dropped without any callback, so the caller
        // is not told that it was ignored.
        if (refreshing) {
            return;
        }

        moreFromBottom = false;
        refreshing = true;
        // Taken from the first shown row that is neither a placeholder nor hidden, or from NewsDao
        // when no such row exists, so a list holding only a placeholder still gets a usable start
        // id.
        final int startStreamId = getStartStreamId(items, channel);
        requester.fetchChannelArticles(context, 1, "0", channel, false, -1,
                startStreamId, true,
                new ResponseCallback<ChannelFeed>() {
                    @Override
                    public void onResponseInBackground(Response<ChannelFeed> response) {
                        // mergeAndNotify later empties this same body list, so the save has to
                        // happen in this step, before onSuccess hands the list on.
                        saveToChannel(response.getBody().items, channel);
                    }

                    @Override
                    public void onSuccess(Response<ChannelFeed> response) {
                        // Cleared before the merge and the callbacks, so a callback that starts
                        // another pull-down is not rejected as overlapping.
                        refreshing = false;
                        mergeAndNotify(response.getBody().items, items, callback);
                    }

                    @Override
                    public void onFailure(Response<ChannelFeed> response) {
                        refreshing = false;
                        // The callback gets true only for the ResponseStatusException codes that
                        // isNetworkError accepts; any other failure is reported as false.
                        boolean isNetworkError = isNetworkError(response.getError());
                        callback.onFailure(isNetworkError);
                    }
                });
    }


    /**
     * Same flow as loadNewest, except that the request goes to fetchVideoArticles; it uses the
     * same refreshing flag and the same merge.
     */
    @Override
    public void loadVideos(final ArrayList<FeedItem> items, final ChannelEntity channel,
                             final PullDownCallback callback) {
        if (refreshing) {
            return;
        }

        moreFromBottom = false;
        refreshing = true;
        final int startStreamId = getStartStreamId(items, channel);
        requester.fetchVideoArticles(context, 1, "0", channel, false, -1,
                startStreamId, true,
                new ResponseCallback<ChannelFeed>() {
                    @Override
                    public void onResponseInBackground(Response<ChannelFeed> response) {
                        saveToChannel(response.getBody().items, channel);
                    }

                    @Override
                    public void onSuccess(Response<ChannelFeed> response) {
                        refreshing = false;
                        mergeAndNotify(response.getBody().items, items, callback);
                    }

                    @Override
                    public void onFailure(Response<ChannelFeed> response) {
                        refreshing = false;
                        boolean isNetworkError = isNetworkError(response.getError());
                        callback.onFailure(isNetworkError);
                    }
                });
    }

    /**
     * Returns its argument as is, so callers keep working on the response body's own list.
     */
    private ArrayList<FeedItem> passThrough(ArrayList<FeedItem> items) {
        return items;
    }

    /**
     * 合并数据，并通知回调
     */
    @Override
    public void mergeAndNotify(ArrayList<FeedItem> netItems, ArrayList<FeedItem> localItems,
                               PullDownCallback callback) {

        netItems = passThrough(netItems);
        // Counted before mergeInto runs, because the merge empties netItems and its size would
        // then read 0.
        int netCount = netItems.size();
        int realNetCount = countValidItems(netItems);
        if (netCount > 0) {
            // True when the first valid shown row has the same stream id as the last network row,
            // or when no valid shown row exists. For example, a shown first id of 7 and a network
            // last id of 7 keeps the shown rows; a network last id of 9 clears them, so the list
            // is replaced rather than joined.
            boolean isSameTailStreamId = isSameTailStreamId(localItems, netItems);
            if (!isSameTailStreamId) {
                localItems.clear();
            }
            // A pull-down merge puts a placeholder in front and inserts the network rows ahead of
            // it, dropping any whose link is already present.
            boolean isCountChanged = mergeInto(localItems, netItems, false);
            if (isCountChanged) {
                // Reports the number of visible NewsEntity rows in the response and whether the
                // old rows were kept.
                callback.onSuccess(realNetCount, isSameTailStreamId);
            } else {
                Logger.logVerbose(Logger.TAG, "cannot reach here, 下拉数据 merge后没有变化");
                callback.onNoChange();
            }
        } else {
            // An empty response leaves the shown list untouched, and no placeholder is inserted.
            callback.onNoChange();
        }
    }

    private int countValidItems(List<FeedItem> netItems) {
        int count = 0;
        for (FeedItem item : netItems) {
            if (item instanceof NewsEntity) {
                int layoutType = ((NewsEntity) item).layoutType;
                // Only NewsEntity items are counted, and layoutType 4, 5 and -1 are left out.
                // The placeholder (4) is added by this class and -1 rows are filtered from
                // display, so the count reflects rows the user sees.
                if (layoutType == 4 || layoutType == 5 || layoutType == -1) {
                    // 跳过这些类型的条目
                    continue;
                }
                count ++;
            }
        }
        return count;
    }

    private boolean isNetworkError(Throwable e) {
        // Only a ResponseStatusException whose errorCode is 2, 3, 4 or 5 gives true; any other
        // throwable, including null, gives false.
        return e != null && e instanceof JsonResponseParser.ResponseStatusException
                && (((JsonResponseParser.ResponseStatusException) e).errorCode == 2 ||
                ((JsonResponseParser.ResponseStatusException) e).errorCode == 3
                || ((JsonResponseParser.ResponseStatusException) e).errorCode == 4
                || ((JsonResponseParser.ResponseStatusException) e).errorCode == 5);
    }

    private boolean isValidItem(FeedItem item) {
        // Unlike countValidItems, this check skips only null entries, placeholders (4) and hidden
        // rows (-1), so a layoutType 5 row can serve as the first valid item.
        return item != null && item.layoutType != 4 && item.layoutType != -1;
    }

    private FeedItem findFirstValidItem(List<FeedItem> netItems) {
        // An empty list gives null, and getStartStreamId and isSameTailStreamId each treat that as
        // a separate case.
        if (!ListUtil.isNotEmpty(netItems)) {
            return null;
        }
        for (FeedItem item : netItems) {
            if (isValidItem(item)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public int getStartStreamId(List<FeedItem> list, ChannelEntity channel) {
        FeedItem firstItem = findFirstValidItem(list);
        if (firstItem != null) {
            // When no valid row exists, the newest stream id stored for the channel is used.
            return firstItem.streamId;
        } else {
            return NewsDao.getLatestStreamId(channel);
        }
    }

    private boolean isSameTailStreamId(List<FeedItem> localItems, List<FeedItem> netItems) {
        FeedItem firstValidItem = findFirstValidItem(localItems);
        // The caller must pass a non-empty netItems, because the last element is read directly;
        // mergeAndNotify makes sure of this by checking netCount first.
        return firstValidItem == null
                || firstValidItem.streamId == netItems.get(netItems.size() - 1).streamId;
    }

    /**
     * 获取本地缓存中的更多数据
     */
    @Override
    public void loadMore(final ArrayList<FeedItem> items, final ChannelEntity channel,
                         final LoadMoreCallback callback) {
        // Like a pull-down, a pull-up made while one is running returns without calling the
        // callback.
        if (pullUpRunning) {
            return;
        }

        // Returns before the flag is set, so an empty list never leaves pullUpRunning stuck at
        // true.
        if (ListUtil.isEmpty(items)) {
            //此情况不可达，上拉更多时列表不应为空
            Logger.logVerbose(Logger.TAG, "cannot reach here");
            return;
        }

        pullUpRunning = true;

        // loadLocalAsync reads from a copy of items, while the check below uses the live list,
        // which may have changed while the read ran.
        loadLocalAsync(items, channel, new LoadListCallback() {
            @Override
            public void onLoaded(ArrayList<FeedItem> localItems) {
                // This path must clear pullUpRunning itself, because no request follows that would
                // clear it.
                if (ListUtil.isEmpty(items)) {
                    // 回调时列表可能已被清空
                    Logger.logVerbose(Logger.TAG, "cannot reach here");
                    pullUpRunning = false;
                    return;
                }

                // 先从数据库读，如果第一条数据的id和现有数据最后一条id一致，则放数据库数据，不然走网络
                if (ListUtil.isNotEmpty(localItems) && localItems.get(0).streamId == items.get(items.size() - 1).streamId
                        && mergeInto(items, localItems, true)) {
                    // Reached only when the first cached row has the same stream id as the last
                    // shown row and appending it added rows; because && short-circuits, mergeInto
                    // runs only after the id check passes.
                    pullUpRunning = false;
                    callback.onLocalLoaded(1);
                } else {
                    // If the id check passed but the merge added nothing, mergeInto has already
                    // emptied localItems, so endStreamId becomes -1 and the later fallback has no
                    // cached rows to offer.
                    int endStreamId = ListUtil.isNotEmpty(localItems) ? localItems.get(0).streamId : -1;
                    // 请求更早更新的数据
                    requestOlderFromNet(items, localItems, endStreamId, channel, callback);
                }
            }
        });
    }

    /**
     * Same flow as loadMore, except that the network step uses requestOlderVideosFromNet; it uses
     * the same pullUpRunning flag, so article and video pull-ups exclude each other.
     */
    @Override
    public void loadMoreVideos(final ArrayList<FeedItem> items, final ChannelEntity channel,
                         final LoadMoreCallback callback) {
        if (pullUpRunning) {
            return;
        }

        if (ListUtil.isEmpty(items)) {
            //此情况不可达，上拉更多时列表不应为空
            Logger.logVerbose(Logger.TAG, "cannot reach here");
            return;
        }

        pullUpRunning = true;

        loadLocalAsync(items, channel, new LoadListCallback() {
            @Override
            public void onLoaded(ArrayList<FeedItem> localItems) {
                if (ListUtil.isEmpty(items)) {
                    // 回调时列表可能已被清空
                    Logger.logVerbose(Logger.TAG, "cannot reach here");
                    pullUpRunning = false;
                    return;
                }

                // 先从数据库读，如果第一条数据的id和现有数据最后一条id一致，则放数据库数据，不然走网络
                if (ListUtil.isNotEmpty(localItems) && localItems.get(0).streamId == items.get(items.size() - 1).streamId
                        && mergeInto(items, localItems, true)) {
                    pullUpRunning = false;
                    callback.onLocalLoaded(1);
                } else {
                    int endStreamId = ListUtil.isNotEmpty(localItems) ? localItems.get(0).streamId : -1;
                    // 请求更早更新的数据
                    requestOlderVideosFromNet(items, localItems, endStreamId, channel, callback);
                }
            }
        });
    }


    /**
     * Requests the next page after the last shown row, using that row's time text and stream id as
     * the start, and endStreamId (the first cached row's id, or -1) as the other bound. Results go
     * back through three paths: onNetLoaded when network rows were appended, onLocalLoaded with a
     * code when cached rows were used instead, and onLoadFailed with a code when nothing was
     * added.
     */
    private void requestOlderFromNet(final ArrayList<FeedItem> items, final ArrayList<FeedItem> localItems,
                                     final int endStreamId, final ChannelEntity channel, final LoadMoreCallback callback) {
        moreFromBottom = false;
        final String startTime = items.get(items.size() - 1).getTimeText();
        final int startStreamId = items.get(items.size() - 1).streamId;
        Logger.logDebug("requestPullUpDataFromNet startTime = " + startTime + ", " +
                "startStreamId = " + startStreamId + ", endStreamId = " + endStreamId);

        requester.fetchChannelArticles(context, 2, startTime, channel, false,
                startStreamId, endStreamId, false, new ResponseCallback<ChannelFeed>() {

                    @Override
                    public void onResponseInBackground(Response<ChannelFeed> response) {
                        saveToChannel(response.getBody().items, channel);
                    }

                    @Override
                    public void onSuccess(Response<ChannelFeed> response) {
                        // Cleared before any callback runs, so the callback can start another
                        // pull-up.
                        pullUpRunning = false;
                        ArrayList<FeedItem> netItems = passThrough(response.getBody().items);
                        int countInResponse = netItems.size();
                        Logger.logDebug("requestPullUpDataFromNet success, remote count = " +
                                countInResponse + ", local db count = " + localItems.size());
                        if (countInResponse > 0) {
                            // Network rows are appended at the end, and rows whose link is already
                            // shown are dropped.
                            if (mergeInto(items, netItems, true)) {
                                callback.onNetLoaded();
                            } else {/* collections have been the same; could not load any more item. */
                                // Every network row was a duplicate, so the cached rows are tried;
                                // both outcomes report code 2.
                                handleFallback(2, 2);
                            }
                        } else {/* not received more data; has no more. */
                            // With an empty response, cached rows report code 2 and no rows report
                            // code 1. moreFromBottom becomes true whenever the fallback returns
                            // false, which covers both the case with no cached rows and the case
                            // where the cached merge added nothing.
                            if (!handleFallback(1, 2)) {
                                moreFromBottom = true;
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response<ChannelFeed> response) {
                        pullUpRunning = false;
                        boolean isNetworkError = isNetworkError(response.getError());
                        // When no cached rows can be added, a network-type error reports code 4
                        // and any other failure reports code 3; cached rows that are added report
                        // code 3.
                        handleFallback(isNetworkError ? 4 : 3, 3);
                    }

                    /* fall back to the items loaded from the local database */
                    boolean handleFallback(int noDataTypeCode, int hasDataTypeCode) {
                        // An empty cache fails right away with the no-data code and returns false.
                        if (ListUtil.isEmpty(localItems)) {
                            callback.onLoadFailed(noDataTypeCode);
                        } else {
                            // Appends the cached rows; true means rows were added and
                            // onLocalLoaded was called. Either way localItems is empty afterwards.
                            if (mergeInto(items, localItems, true)) {
                                callback.onLocalLoaded(hasDataTypeCode);
                                return true;
                            } else {
                                callback.onLoadFailed(noDataTypeCode);
                                return false;
                            }
                        }
                        return false;
                    }
                });
    }

    /**
     * Same as requestOlderFromNet, including its result codes and fallback, except that the
     * request goes to fetchVideoArticles.
     */
    private void requestOlderVideosFromNet(final ArrayList<FeedItem> items, final ArrayList<FeedItem> localItems,
                                     final int endStreamId, final ChannelEntity channel, final LoadMoreCallback callback) {
        moreFromBottom = false;
        final String startTime = items.get(items.size() - 1).getTimeText();
        final int startStreamId = items.get(items.size() - 1).streamId;
        Logger.logDebug("requestPullUpDataFromNet startTime = " + startTime + ", " +
                "startStreamId = " + startStreamId + ", endStreamId = " + endStreamId);

        requester.fetchVideoArticles(context, 2, startTime, channel, false,
                startStreamId, endStreamId, false, new ResponseCallback<ChannelFeed>() {

                    @Override
                    public void onResponseInBackground(Response<ChannelFeed> response) {
                        saveToChannel(response.getBody().items, channel);
                    }

                    @Override
                    public void onSuccess(Response<ChannelFeed> response) {
                        pullUpRunning = false;
                        ArrayList<FeedItem> netItems = passThrough(response.getBody().items);
                        int countInResponse = netItems.size();
                        Logger.logDebug("requestPullUpDataFromNet success, remote count = " +
                                countInResponse + ", local db count = " + localItems.size());
                        if (countInResponse > 0) {
                            if (mergeInto(items, netItems, true)) {
                                callback.onNetLoaded();
                            } else {/* collections have been the same; could not load any more item. */
                                handleFallback(2, 2);
                            }
                        } else {/* not received more data; has no more. */
                            if (!handleFallback(1, 2)) {
                                moreFromBottom = true;
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response<ChannelFeed> response) {
                        pullUpRunning = false;
                        boolean isNetworkError = isNetworkError(response.getError());
                        handleFallback(isNetworkError ? 4 : 3, 3);
                    }

                    /* fall back to the items loaded from the local database */
                    boolean handleFallback(int noDataTypeCode, int hasDataTypeCode) {
                        if (ListUtil.isEmpty(localItems)) {
                            callback.onLoadFailed(noDataTypeCode);
                        } else {
                            if (mergeInto(items, localItems, true)) {
                                callback.onLocalLoaded(hasDataTypeCode);
                                return true;
                            } else {
                                callback.onLoadFailed(noDataTypeCode);
                                return false;
                            }
                        }
                        return false;
                    }
                });
    }

    /**
     * Runs inside loadLocalAsync's background step; the NewsDao read starts at the last shown
     * row's link, and the result is cut down to its first run of rows with one stream id.
     */
    public ArrayList<FeedItem> getLocalItems(ArrayList<FeedItem> items, ChannelEntity channel) {
        ArrayList<FeedItem> localItems;
        if (ListUtil.isEmpty(items)) {
            localItems = NewsDao.loadNews(channel, "");
        } else {
            // The last shown row's link is the position from which NewsDao loads. An empty list
            // passes an empty string instead.
            String endStreamLink = items.get(items.size() - 1).link;
            localItems = NewsDao.loadNews(channel, endStreamLink);
        }

        // The cut keeps the rows that loadMore can compare against the last shown row as a single
        // stream page.
        return takeLeadingSameStream(localItems);
    }

    @Override
    public void loadLocalAsync(final ArrayList<FeedItem> items, final ChannelEntity channel,
                               final LoadListCallback callback) {
        // The snapshot is copied on the calling thread, so later changes to the caller's list do
        // not affect the read; a null list stays null.
        final ArrayList<FeedItem> shownItems = items == null ? null : new ArrayList<>(items);
        // The NewsDao read runs in doInBackground, and its result reaches the callback through
        // onPostExecute.
        ThreadUtils.execute(new ThreadUtils.Task<ArrayList<FeedItem>>() {

            @Override
            public ArrayList<FeedItem> doInBackground() {
                return loadLocalItems();
            }

            @Override
            public void onPostExecute(ArrayList<FeedItem> localItems) {
                deliver(localItems);
            }

            public ArrayList<FeedItem> loadLocalItems() {
                return getLocalItems(shownItems, channel);
            }

            public void deliver(ArrayList<FeedItem> localItems) {
                callback.onLoaded(localItems);
            }
        });
    }

    /**
     * Returns the leading rows that share the first row's stream id and stops at the first
     * different id. For example, stream ids [5, 5, 5, 3, 5] give the first three rows; a null or
     * empty input gives an empty list.
     */
    @VisibleForTesting
    ArrayList<FeedItem> takeLeadingSameStream(ArrayList<FeedItem> localItems) {

        // 只取与第一条流id相同的连续条目
        ArrayList<FeedItem> subItemList = new ArrayList<>();
        if (ListUtil.isNotEmpty(localItems)) {
            int size = localItems.size();
            int currentStreamId = -1;
            for (int i = 0; i < size; i++) {
                if (i == 0) {
                    currentStreamId = localItems.get(i).streamId;
                } else {
                    // Returns at the first change of id, so a later row that shares the first id
                    // is never added.
                    if (currentStreamId != localItems.get(i).streamId) {
                        return subItemList;
                    }
                }
                subItemList.add(localItems.get(i));
            }
        }
        return subItemList;
    }

    private void saveToChannel(ArrayList<FeedItem> mergedList, ChannelEntity channelEntity) {

        // Null or empty lists are skipped, so NewsDao is never asked to save nothing.
        if (ListUtil.isNotEmpty(mergedList)) {
            NewsDao.saveNews(mergedList, channelEntity);
        }
    }

    @Override
    public void saveState(Bundle outState) {
        // restoreState reads the same key; Bundle.getBoolean returns false when the key is
        // missing.
        outState.putBoolean("isGetMoreDataFromBottom", moreFromBottom);
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        moreFromBottom = savedInstanceState.getBoolean("isGetMoreDataFromBottom");
    }

    /**
     * 合并列表，去掉重复的条目
     *
     * @param loadMore   上拉加载更多
     * @return 合并后条目数量是否变化
     */
    public boolean mergeInto(ArrayList<FeedItem> items, ArrayList<FeedItem> newItems,
                             boolean loadMore) {
        // The size is taken before the merge because items is rewritten below; comparing it with
        // the merged size tells whether the merge changed the row count. For example, 10 shown
        // rows plus 3 new unique rows on a pull-up give 13, so the result is true.
        int itemSize = items.size();
        ArrayList<FeedItem> mergedList = mergeItems(items, newItems, loadMore);
        boolean isRefreshed = itemSize != mergedList.size();
        // Filled in place, so anyone holding the same list object, such as the adapter's data,
        // sees the merged rows.
        items.clear();
        items.addAll(mergedList);
        return isRefreshed;
    }

    /**
     * The new items are deduplicated by link against the list being built, and entries with
     * null link are never matched. newItems is emptied before returning, so callers' net or
     * local lists are empty after a merge.
     */
    private ArrayList<FeedItem> mergeItems(ArrayList<FeedItem> items, ArrayList<FeedItem> newItems,
                                           boolean loadMore) {
        // A null list is replaced with a new empty one, which then matches nothing during dedupe.
        if (items == null) {
            items = new ArrayList<>();
        }
        // Taken before the placeholder is added, so the check after filtering can spot growth by
        // exactly the placeholder.
        int itemSize = items.size();

        //不是上拉加载更多并且已经有数据，则插入占位新闻
        if (!ListUtil.isEmpty(items) && !loadMore) {
            // Runs only on a pull-down into a non-empty list; it reads the last element of
            // newItems, so newItems must not be empty here.
            insertPlaceholder(items, newItems);
        }

        // On a pull-down, new rows are inserted from index 0 in their own order, ahead of the
        // placeholder. For example, shown [P, a, b] merged with new [x, y] gives [x, y, P, a, b].
        int mergeIdx = 0;
        int newItemSize = newItems.size();
        for (int i = 0; i < newItemSize; i++) {
            boolean removeRepeat = false;
            // The check runs against the list as it grows, so a link repeated within newItems is
            // also added only once.
            for (int k = 0; k < items.size(); k++) {
                if (items.get(k).link == null) {
                    continue;
                }
                if (items.get(k).link.equals(newItems.get(i).link)) {
                    removeRepeat = true;
                    break;
                }
            }
            if (!removeRepeat) {
                if (loadMore) {
                    items.add(newItems.get(i));
                } else {
                    items.add(mergeIdx, newItems.get(i));
                    mergeIdx++;
                }
            } else {
                Logger.logError("feedmerge", "remove : " + newItems.get(i).link);
            }
        }
        newItems.clear();

        // filterVisible builds a new list, so the result is never the same object as items.
        ArrayList<FeedItem> result = filterVisible(items);
        // On a pull, growth by exactly one with no new item inserted means only the placeholder was
        // added, so it is taken out again. Example: 10 rows, every net item is a duplicate, the
        // placeholder makes 11, and removal brings it back to 10. Load-more inserts no
        // placeholder, so the check is skipped there.
        if (itemSize + 1 == result.size() && !loadMore && mergeIdx == 0) {
            removePlaceholders(result);
        }
        return result;
    }

    private void insertPlaceholder(ArrayList<FeedItem> items, ArrayList<FeedItem> netList) {
        //先移除现有的占位，再在最前面插入一个
        removePlaceholders(items);
        // The placeholder carries the timestamp of the last network row, which sits just before it
        // after the merge.
        items.add(0, createPlaceholder(netList.get(netList.size() - 1).timestamp));
    }

    @NonNull
    private NewsEntity createPlaceholder(String timestamp) {
        NewsEntity item = new NewsEntity();
        item.layoutType = 4;
        item.timestamp = timestamp;
        return item;
    }

    private void removePlaceholders(ArrayList<FeedItem> items) {
        // The loop walks backwards so that removing a row does not shift the indices still to be
        // checked.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).layoutType == 4) {
                items.remove(i);
            }
        }
    }

    /**
     * 过滤掉数据源中不显示的新闻
     */
    public ArrayList<FeedItem> filterVisible(ArrayList<FeedItem> netItems) {
        // Builds a new list, so the caller's list keeps its hidden rows.
        ArrayList<FeedItem> filteredList = new ArrayList<>();
        for (FeedItem item : netItems) {
            // Rows with layoutType -1 are left out of the returned list, and the input list is
            // not changed.
            if (item.layoutType != -1) {//过滤掉不在资讯流显示的新闻
                filteredList.add(item);
            }
        }
        return filteredList;
    }

}

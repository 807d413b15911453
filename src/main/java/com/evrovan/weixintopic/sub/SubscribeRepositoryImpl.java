/*
 * Keeps the subscription lists in memory and loads them from the local database and from the
 * network. subscribes holds accounts shown as cards with their articles, articles holds account
 * entries whose articles have not been fetched yet, and recommends holds suggested accounts;
 * loadMore moves entries from the front of articles into subscribes. Subscribe and unsubscribe
 * results are recorded in three change sets rather than applied to the lists, and commitChanges
 * applies and clears them in one step. Each load passes the lists through ListUtil.copyOf before
 * handing them to the callback.
 */
package com.evrovan.weixintopic.sub;

import android.content.Context;
import android.support.annotation.VisibleForTesting;

import com.android.internal.util.Predicate;
import com.evrovan.app.stats.LogUploader;
import com.evrovan.event.NamedCount;
import com.evrovan.weixintopic.JsonResponseParser.ResponseStatusException;
import com.evrovan.weixintopic.NewsActionReporter;
import com.evrovan.weixintopic.NewsApi;
import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.read.entity.SubscribeEntity;
import com.taltevel.common.async.ThreadUtils;
import com.taltevel.common.async.http.callback.DataCallback;
import com.taltevel.common.async.http.callback.ParseCallback;
import com.taltevel.common.net.http.request.Response;
import com.taltevel.common.net.http.request.ResponseCallback;
import com.taltevel.common.util.ListUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 订阅号数据接口的实现。
 */
public class SubscribeRepositoryImpl implements SubscribeRepository {
    /**
     * Accounts shown as cards, each carrying its articles; loadMore appends to this list.
     */
    @VisibleForTesting
    List<SubscribeWithArticles> subscribes = new ArrayList<>();
    /**
     * Account entries still waiting for their articles; loadMore takes them from the front, and
     * hasMoreArticles is true while any remain.
     */
    @VisibleForTesting
    List<SubscribeEntity> articles = new ArrayList<>();
    @VisibleForTesting
    List<SubscribeEntity> recommends = new ArrayList<>();
    /**
     * Filled by a successful subscribe and emptied only by commitChanges; hasSubscribed just tests
     * it for being non-empty.
     */
    @VisibleForTesting
    Set<SubscribeEntity> subscribedArticles = new HashSet<>();
    /**
     * Accounts unsubscribed since the last commit; a later subscribe of the same account takes it
     * out again.
     */
    @VisibleForTesting
    Set<SubscribeEntity> unsubscribedArticles = new HashSet<>();
    /**
     * Subscribed accounts that were in recommends at that moment; commitChanges removes them from
     * recommends.
     */
    @VisibleForTesting
    Set<SubscribeEntity> subscribedRecommends = new HashSet<>();
    /**
     * Set once the local database has been read into memory, after which refresh answers from the
     * fields alone; it stays false when the read fails, so the next refresh reads again.
     */
    private boolean loaded = false;
    private ChannelEntity channel;
    @VisibleForTesting
    NewsApi api;

    public SubscribeRepositoryImpl(ChannelEntity channel, NewsApi api) {
        this.channel = channel;
        this.api = api;
    }

    @Override
    public void refresh(final LoadCallback callback) {
        if (loaded) {
            callback.onLoaded(true, ListUtil.copyOf(subscribes), ListUtil.copyOf(articles), ListUtil.copyOf(recommends));
            return;
        }
        // createSnapshot runs in doInBackground, and the fields are replaced only in
        // onPostExecute.
        ThreadUtils.execute(new ThreadUtils.Task<SubscribeSnapshot>() {

            @Override
            public SubscribeSnapshot doInBackground() {
                return createSnapshot();
            }

            @Override
            public void onPostExecute(SubscribeSnapshot snapshot) {
                loaded = true;
                subscribes = snapshot.subscribes;
                articles = snapshot.articles;
                recommends = snapshot.recommends;
                callback.onLoaded(true, ListUtil.copyOf(subscribes), ListUtil.copyOf(articles), ListUtil.copyOf(recommends));
            }

            @Override
            public void onError(Exception e) {
                // A failed read leaves the fields untouched and passes null lists, so callers must
                // check success first.
                callback.onLoaded(false, null, null, null);
            }

        });
    }

    @VisibleForTesting
    SubscribeSnapshot createSnapshot() {
        // Category 1 is the set that subscribe inserts into and unsubscribe deletes from; category
        // 2 holds the recommends, and subscribe removes the entity from it.
        List<SubscribeWithArticles> dbArticles = SubscribeDao.queryByCategory(1);
        List<SubscribeWithArticles> dbRecommends = SubscribeDao.queryByCategory(2);
        List<SubscribeEntity> dbRecommendEntities = new ArrayList<>(dbRecommends.size());
        for (SubscribeWithArticles withArticles : dbRecommends) {
            dbRecommendEntities.add(withArticles.entity);
        }

        List<SubscribeWithArticles> allArticles = new ArrayList<>();
        List<SubscribeEntity> subscribes = new ArrayList<>();
        // Rows that already carry articles become cards, and rows without articles keep only their
        // entity as pending entries; for example, rows A with 3 articles and B with none give
        // cards [A] and pending [B].
        for (SubscribeWithArticles art : dbArticles) {
            if (ListUtil.isEmpty(art.getArticles())) {
                subscribes.add(art.entity);
            } else {
                allArticles.add(art);
            }
        }
        // The constructor takes cards, pending entries and recommends in that order, so
        // allArticles fills the snapshot's subscribes and the local subscribes fills its articles.
        return new SubscribeSnapshot(allArticles, subscribes, dbRecommendEntities);
    }

    @VisibleForTesting
    class SubscribeSnapshot {
        final List<SubscribeWithArticles> subscribes;
        final List<SubscribeEntity> articles;
        final List<SubscribeEntity> recommends;

        private SubscribeSnapshot(List<SubscribeWithArticles> subscribes,
                                  List<SubscribeEntity> articles,
                                  List<SubscribeEntity> recommends) {
            this.subscribes = subscribes;
            this.articles = articles;
            this.recommends = recommends;
        }
    }

    @Override
    public void loadSubscribes(Context context, final LoadCallback callback) {
        // parse converts the response and replaces all database rows with the snapshot, and only
        // onParsed replaces the in-memory lists; on failure the callback gets null lists and the
        // fields stay as they were.
        api.fetchSubscriptions(context, channel, null, true, new ParseCallback<SubscribeResponse, SubscribeSnapshot>() {
            @Override
            public SubscribeSnapshot parse(Response<SubscribeResponse> response) {
                SubscribeSnapshot snapshot = toSnapshot(response.getData());
                SubscribeDao.replaceAll(snapshot.subscribes, snapshot.articles, snapshot.recommends);
                return snapshot;
            }

            @Override
            public void onParsed(Response<SubscribeResponse> response, SubscribeSnapshot snapshot) {
                SubscribeRepositoryImpl.this.subscribes = snapshot.subscribes;
                SubscribeRepositoryImpl.this.articles = snapshot.articles;
                SubscribeRepositoryImpl.this.recommends = snapshot.recommends;

                callback.onLoaded(true, ListUtil.copyOf(SubscribeRepositoryImpl.this.subscribes),
                        ListUtil.copyOf(SubscribeRepositoryImpl.this.articles),
                        ListUtil.copyOf(SubscribeRepositoryImpl.this.recommends));
            }

            @Override
            public void onFailure(Response<SubscribeResponse> response) {
                callback.onLoaded(false, null, null, null);
            }
        });
    }

    @VisibleForTesting
    SubscribeSnapshot toSnapshot(SubscribeResponse resp) {
        final List<SubscribeEntity> recommends = ListUtil.emptyIfNull(resp.recommendList);
        // 从订阅列表中去掉已出现在文章列表中的公众号。
        if (ListUtil.isNotEmpty(resp.subscribeList)) {
            // Removes from resp.subscribeList, in place, every account that is also a card in
            // resp.articleList, matched with SubscribeEntity.equals; for example, [A, B] with a
            // card for A leaves [B].
            Iterator it = resp.subscribeList.iterator();
            while (it.hasNext()) {
                final SubscribeEntity entity = (SubscribeEntity) it.next();
                if (ListUtil.contains(resp.articleList, new Predicate<SubscribeWithArticles>() {
                    @Override
                    public boolean apply(SubscribeWithArticles item) {
                        return entity.equals(item.entity);
                    }
                })) {
                    it.remove();
                }
            }
        }
        final List<SubscribeEntity> subscribes = ListUtil.emptyIfNull(resp.subscribeList);

        final List<SubscribeWithArticles> mediaArticles = ListUtil.emptyIfNull(resp.articleList);
        return new SubscribeSnapshot(mediaArticles, subscribes, recommends);
    }

    @Override
    public void loadMore(Context context, final int count, final LoadCallback callback) {
        // Takes up to count entries from the front: 8 requested with 5 pending sends all 5, and 8
        // with 20 pending sends the first 8.
        final int loadCount = Math.min(articles.size(), count);
        // subList returns a view backed by articles, which is reassigned when the response
        // arrives.
        final List<SubscribeEntity> pageUrls = articles.subList(0, loadCount);
        api.fetchSubscriptions(context, channel, pageUrls, false,
                new ResponseCallback<SubscribeResponse>() {

                    @Override
                    public void onResponse(Response<SubscribeResponse> response) {
                        // loadCount was fixed when the request was made, so the cut below relies
                        // on articles being unchanged in between.
                        if (response.isSuccess()) {
                            SubscribeResponse resp = response.getData();
                            try {
                                // Keeps a view of the remainder, so 20 pending with loadCount 8
                                // leaves the last 12; new cards from the response are appended to
                                // subscribes, and any exception here reports failure with null
                                // lists.
                                articles = articles.subList(loadCount, articles.size());
                                if (ListUtil.isNotEmpty(resp.articleList)) {
                                    subscribes.addAll(resp.articleList);
                                }
                            } catch (Exception e){
                                callback.onLoaded(false, null, null, null);
                                return;
                            }

                            callback.onLoaded(true, ListUtil.copyOf(subscribes),
                                    ListUtil.copyOf(articles),
                                    ListUtil.copyOf(recommends));
                        } else {
                            callback.onLoaded(false, null, null, null);
                        }
                    }
                });
    }

    @Override
    public boolean hasMoreArticles() {
        return ListUtil.isNotEmpty(articles);
    }

    @Override
    public boolean hasSubscribes() {
        return ListUtil.isNotEmpty(subscribes);
    }

    @Override
    public void subscribe(Context context, final SubscribeEntity entity,
                          final String pingback, final ResultCallback callback) {
        LogUploader.sendLog("3", "4");
        api.subscribeAccount(context, entity, new DataCallback<Boolean>() {
            @Override
            public void onReceived(Response<Boolean> response) {
                // onReceived moves the entity in the database from category 2 to category 1; the
                // in-memory effect is recorded only in onSuccess, as change sets rather than list
                // edits.
                SubscribeDao.insertTopicItems(Arrays.asList(entity), 1);
                SubscribeDao.deleteItem(entity, 2);
            }

            @Override
            public void onSuccess(Response<Boolean> response) {
                LogUploader.sendLog("3", "5");
                // A subscribe cancels any pending unsubscribe of the same account, and it counts
                // as a recommend subscription only if the account is in recommends right now.
                subscribedArticles.add(entity);
                unsubscribedArticles.remove(entity);
                if (recommends.contains(entity)) {
                    subscribedRecommends.add(entity);
                }
                // NamedCount carries the account id with 1 for subscribe and 0 for unsubscribe.
                EventBus.getDefault().post(new NamedCount(entity.id, 1));
                callback.onResult(true, false);
            }

            @Override
            public void onFailure(Response<Boolean> response) {
                callback.onResult(false, isLoginRequired(response.getError()));
            }
        });
    }

    private boolean isLoginRequired(Throwable e) {
        // Login is required only for a ResponseStatusException whose error code is 7; any other
        // error gives false.
        return e != null && e instanceof ResponseStatusException
                && ((ResponseStatusException) e).errorCode == 7;
    }

    @Override
    public void unsubscribe(Context context, final SubscribeEntity entity,
                            final String pingback, final ResultCallback callback) {
        LogUploader.sendLog("3", "6");
        api.unsubscribeAccount(context, entity, new DataCallback<Boolean>() {
            @Override
            public void onReceived(Response<Boolean> response) {
                SubscribeDao.deleteItem(entity, 1);
            }

            @Override
            public void onSuccess(Response<Boolean> response) {
                LogUploader.sendLog("3", "7");
                // Records the account for removal and drops any pending recommend subscription,
                // but leaves subscribedArticles alone, so hasSubscribed can stay true.
                unsubscribedArticles.add(entity);
                subscribedRecommends.remove(entity);
                EventBus.getDefault().post(new NamedCount(entity.id, 0));
                callback.onResult(true, false);
            }

            @Override
            public void onFailure(Response<Boolean> response) {
                // Unsubscribe failures always report loginRequired as false.
                callback.onResult(false, false);
            }
        });
    }

    @Override
    public void markRead(SubscribeEntity entity, String pingback) {
        // Reports the account open with a null context, and the empty callback ignores the
        // response; nothing is cached here.
        NewsActionReporter.reportAccountOpen(null, entity, pingback, new ResponseCallback<Boolean>() {
            @Override
            public void onResponse(Response<Boolean> response) {
            }
        });
    }

    @Override
    public boolean hasSubscribed() {
        return subscribedArticles.size() > 0;
    }

    @Override
    public boolean hasUnsubscribed() {
        return unsubscribedArticles.size() > 0;
    }

    @Override
    public boolean hasRecommendSubscribed() {
        return subscribedRecommends.size() > 0;
    }

    @Override
    public void commitChanges(LoadCallback callback) {
        // Applies pending unsubscribes to both cards and pending entries, and removes subscribed
        // recommends from recommends; new subscriptions change no list here and only drive the tip
        // before they are cleared.
        if (hasUnsubscribed()) {
            subscribes = ListUtil.filter(subscribes, new Predicate<SubscribeWithArticles>(){

                @Override
                public boolean apply(SubscribeWithArticles item) {
                    return !unsubscribedArticles.contains(item.entity);
                }
            });
            articles.removeAll(unsubscribedArticles);
        }
        if (hasRecommendSubscribed()) {
            recommends.removeAll(subscribedRecommends);
        }
        // All three sets are cleared even when nothing was applied, so each change is committed at
        // most once.
        unsubscribedArticles.clear();
        subscribedRecommends.clear();
        subscribedArticles.clear();
        // Calls back at once on the caller's thread, always with success true.
        callback.onLoaded(true, ListUtil.copyOf(subscribes), ListUtil.copyOf(articles), ListUtil.copyOf(recommends));
    }
}

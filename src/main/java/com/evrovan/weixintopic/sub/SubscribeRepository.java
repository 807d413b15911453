/*
 * Declares the data operations behind the subscription list: a load from memory or local storage,
 * a network load, paged loading of pending articles, subscribe and unsubscribe, and change
 * tracking that commitChanges folds into the lists. Results come back through LoadCallback with
 * three lists, or through ResultCallback with a success flag and a login-required flag.
 */
package com.evrovan.weixintopic.sub;

import android.content.Context;

import com.evrovan.weixintopic.read.entity.SubscribeEntity;

import java.util.List;

/**
 * 订阅号数据接口。
 */
public interface SubscribeRepository {
    void refresh(LoadCallback callback);

    void loadSubscribes(Context context, LoadCallback callback);

    void loadMore(Context context, int count, LoadCallback callback);

    boolean hasMoreArticles();

    boolean hasSubscribes();

    void subscribe(Context context, SubscribeEntity entity, String pingback, ResultCallback callback);

    void unsubscribe(Context context, SubscribeEntity entity, String pingback, ResultCallback callback);

    void markRead(SubscribeEntity entity, String pingback);

    boolean hasSubscribed();

    boolean hasUnsubscribed();

    boolean hasRecommendSubscribed();

    void commitChanges(LoadCallback callback);

    interface ResultCallback {
        void onResult(boolean success, boolean loginRequired);
    }

    interface LoadCallback {
        void onLoaded(boolean success,
                      List<SubscribeWithArticles> subscribes,
                      List<SubscribeEntity> articles,
                      List<SubscribeEntity> recommends);
    }
}

/*
 * Holds three lists for a feed: news articles, subscription accounts and comment records. Any of
 * them may be null, and each is stored as passed, without copying.
 */
package com.evrovan.weixintopic.read.entity;

import android.support.annotation.Nullable;

import java.util.List;

/**
 * Feed数据
 */
public class FeedData {
    @Nullable
    public final List<NewsEntity> newsList;
    @Nullable
    public final List<SubscribeEntity> subscribeList;
    @Nullable
    public final List<CommentRecord> entityList;

    public FeedData(List<NewsEntity> newsEntities, List<SubscribeEntity> subscribeEntities, List<CommentRecord> entityList) {
        this.newsList = newsEntities;
        this.subscribeList = subscribeEntities;
        this.entityList = entityList;
    }
}

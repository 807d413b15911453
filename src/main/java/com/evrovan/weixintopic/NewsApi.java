package com.evrovan.weixintopic;

import android.content.Context;

import com.evrovan.ttnews.entry.ChannelData;
import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.config.ConfigResponse;
import com.evrovan.weixintopic.read.entity.ChannelFeed;
import com.evrovan.weixintopic.read.entity.CityEntity;
import com.evrovan.weixintopic.read.entity.FeedData;
import com.evrovan.weixintopic.read.entity.NewsEntity;
import com.evrovan.weixintopic.read.entity.SubscribeEntity;
import com.evrovan.weixintopic.sub.SubscribeInfo;
import com.evrovan.weixintopic.sub.SubscribeResponse;
import com.taltevel.common.net.http.request.ConvertCallback;
import com.taltevel.common.net.http.request.ResponseCallback;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The news server's API; TopicApi is its implementation (PingBackProviders.getWeixinTopic()).
 */
public interface NewsApi {

    /** Start-page ad: GET user/configs?startpage=sig, raw text. */
    void fetchStartPage(Context context, String keyword, ResponseCallback<String> callback);

    /** Remote config: GET user/configs with the stored signatures. */
    void requestConfig(Context context, ConvertCallback<JSONObject, ConfigResponse> callback);

    /** Uploads the user's channel list. */
    void uploadChannelList(Context context, List<ChannelEntity> items, ResponseCallback<Boolean> callback);

    /** The home page: recommend feed plus (optionally) the channel list. */
    void fetchEntryList(Context context, boolean hasChannelList, int streamId, ResponseCallback<ChannelData> callback);

    void fetchChannelArticles(Context context, int action, String channelId, ChannelEntity channel, boolean hasChannelList,
                              int startStreamId, int endStreamId, boolean isPullReflash, ResponseCallback<ChannelFeed> callback);

    /** Same as fetchChannelArticles, for the video feed. */
    void fetchVideoArticles(Context context, int action, String channelId, ChannelEntity channel, boolean hasChannelList,
                           int startStreamId, int endStreamId, boolean isPullReflash, ResponseCallback<ChannelFeed> callback);

    /** Locates the user's city. */
    void locateCity(Context context, ResponseCallback<CityEntity> callback);

    /** Switches the local channel to a city. */
    void requestSwitchCity(Context context, int city, ResponseCallback<Boolean> callback);

    /** Followed (and recommended) accounts with their articles. */
    void fetchSubscriptions(Context context, ChannelEntity selected, List<SubscribeEntity> items, boolean isCn,
                          ResponseCallback<SubscribeResponse> callback);

    /** Subscription state and count of one account. */
    void fetchSubscribeInfo(Context context, SubscribeEntity entity, boolean need_article_list, ResponseCallback<SubscribeInfo> callback);

    /** Subscribes to an account. */
    void subscribeAccount(Context context, SubscribeEntity entity, ResponseCallback<Boolean> callback);

    /** Unsubscribes from an account. */
    void unsubscribeAccount(Context context, SubscribeEntity entity, ResponseCallback<Boolean> callback);

    /** Sends a user action on an article (3 favourite, 4 open, 5/6, 7 unfavourite, 8 read time, 9 vote). */
    void submitActionRecord(Context context, NewsEntity record, int action, String source, long duration,
                            boolean didFinish, String option, ResponseCallback<Boolean> callback);

    /** App-download pingback. */
    void sendAppPingback(Context context, String url, String packageName, int action);

    /** Ad impression pingback: a GET of the given URL. */
    void sendAdShowPingback(String info);

    /** Sends a click on an account (action 11). */
    void trackAccountClick(Context context, SubscribeEntity entity, String source, ResponseCallback<Boolean> callback);

    /** Sends the "not interested" reasons of an article (action 10). */
    void submitUnlikeReasons(Context context, NewsEntity record, HashMap<String, Integer> unlikeDetails, ResponseCallback<Boolean> callback);

    /** Fetches the user's favourites into the local store. */
    void loadFavoriteNews(Context context, ResponseCallback<Boolean> callback);

    /** Related articles, accounts and comments of an article. */
    void fetchRelatedData(Context context, String url, String title, ResponseCallback<FeedData> callback);

    /** Related articles of an article. */
    void fetchDetail(Context context, String url, String title, ResponseCallback<FeedData> callback);
}

package com.evrovan.weixintopic;

import android.content.Context;

import com.evrovan.app.SogouPreferences;
import com.evrovan.pingback.PingBackProviders;
import com.evrovan.weixintopic.read.entity.NewsEntity;
import com.evrovan.weixintopic.read.entity.SubscribeEntity;
import com.taltevel.common.net.http.request.Response;
import com.taltevel.common.net.http.request.ResponseCallback;

import java.util.HashMap;

/**
 * Sends the user's actions on articles and accounts to the news server (user/track and the
 * favourites); the replies are not looked at.
 */
public class NewsActionReporter {

    /** The article was opened. */
    public static void reportOpen(Context context, NewsEntity entity, String source) {
        send(context, entity, 4, source, 0, false, null);
    }

    /** The article was closed after ms of reading. */
    public static void reportReadTime(Context context, NewsEntity entity, long ms, boolean finished, String source) {
        send(context, entity, 8, source, ms, finished, null);
    }

    /** An option was chosen (action 9: a vote). */
    public static void reportVote(Context context, NewsEntity entity, String optionId, int action) {
        send(context, entity, action, null, 0, false, optionId);
    }

    /** The article was added to the favourites. */
    public static void reportFavorite(Context context, NewsEntity entity) {
        send(context, entity, 3, null, 0, false, null);
    }

    /** The article was removed from the favourites. */
    public static void reportUnfavorite(Context context, NewsEntity entity) {
        send(context, entity, 7, null, 0, false, null);
    }

    /** The user is not interested in the article. */
    public static void reportDislike(Context context, NewsEntity entity) {
        send(context, entity, 5, null, 0, false, null);
    }

    /** The article's share was opened. */
    public static void reportShare(Context context, NewsEntity entity) {
        send(context, entity, 6, null, 0, false, null);
    }

    /** The reasons the user gave for "not interested". */
    public static void reportDislikeReasons(Context context, NewsEntity entity, HashMap<String, Integer> reasons) {
        PingBackProviders.getWeixinTopic().submitUnlikeReasons(context, entity, reasons, null);
    }

    /** An account was opened. */
    public static void reportAccountOpen(Context context, SubscribeEntity entity, String source,
                                          ResponseCallback<Boolean> callback) {
        PingBackProviders.getWeixinTopic().trackAccountClick(context, entity, source, callback);
    }

    /**
     * Fetches the favourites kept on the server into the local store, until that succeeds once.
     */
    public static void syncFavorList(Context context) {
        if (!SogouPreferences.getInstance().getBoolean("flag_load_wechat_news_favor_list", false)) {
            PingBackProviders.getWeixinTopic().loadFavoriteNews(context, new ResponseCallback<Boolean>() {
                @Override
                public void onResponse(Response<Boolean> response) {
                    if (response.isSuccess()) {
                        SogouPreferences.getInstance().setBoolean("flag_load_wechat_news_favor_list", true);
                    }
                }
            });
        }
    }

    private static void send(Context context, NewsEntity entity, int action, String source, long duration,
                             boolean finished, String option) {
        PingBackProviders.getWeixinTopic().submitActionRecord(context, entity, action, source, duration, finished, option, null);
    }
}

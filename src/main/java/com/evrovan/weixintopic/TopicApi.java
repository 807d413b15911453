/*
 * Implements the news client's network calls. Each public method builds query parameters or a JSON
 * body, sends it through one of the private request helpers, and turns the JSON reply into
 * entities with an anonymous JsonResponseParser before handing it to the callback. Every URL is
 * baseUrl() plus a relative path, "?" and the encoded parameters. POST and DELETE bodies pass
 * through AES encryption, while GETs carry data only in the query. User events go through
 * submitActionRecord, which dispatches by action code to private builders; most of them post to
 * user/track.
 */
package com.evrovan.weixintopic;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evrovan.app.SogouPreferences;
import com.evrovan.log.AesCipher;
import com.evrovan.ttnews.entry.ChannelData;
import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.config.ConfigResponse;
import com.evrovan.weixintopic.fav.FavoriteNewsDao;
import com.evrovan.weixintopic.fav.FavoriteNewsItem;
import com.evrovan.weixintopic.read.cache.ChannelCacheManager;
import com.evrovan.weixintopic.read.entity.ChannelFeed;
import com.evrovan.weixintopic.read.entity.CityEntity;
import com.evrovan.weixintopic.read.entity.CommentRecord;
import com.evrovan.weixintopic.read.entity.FeedData;
import com.evrovan.weixintopic.read.entity.FeedItem;
import com.evrovan.weixintopic.read.entity.NewsEntity;
import com.evrovan.weixintopic.read.entity.SubscribeEntity;
import com.evrovan.weixintopic.sub.SubscribeInfo;
import com.evrovan.weixintopic.sub.SubscribeResponse;
import com.taltevel.common.net.http.request.ConvertCallback;
import com.taltevel.common.net.http.request.HttpRequest;
import com.taltevel.common.net.http.request.HttpRequests;
import com.taltevel.common.net.http.request.JsonObjectParser;
import com.taltevel.common.net.http.request.ResponseCallback;
import com.taltevel.common.net.http.request.ResponseParser;
import com.taltevel.common.net.http.request.StringParser;
import com.taltevel.common.util.ListUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields. The host is read anew on every request, so a host change in the channel cache
 * manager applies to the next call without rebuilding this object.
 */
public class TopicApi implements NewsApi {
    @Override
    public void fetchStartPage(final Context context, String keyword, final ResponseCallback<String> callback) {
        // The keyword travels as the value of a "startpage" query parameter on GET user/configs.
        // StringParser hands the raw reply text to the callback unparsed.
        postUserConfigs(context, "startpage", keyword, new StringParser(), callback);
    }

    @Override
    public void requestConfig(Context context, final ConvertCallback<JSONObject, ConfigResponse> callback) {
        // The five values come from the shared preferences singleton and default to "" when
        // nothing is stored, so the request always carries all five keys, some of them possibly
        // empty.
        Map<String, String> params = new HashMap<>();
        params.put("auxiliary_modules", SogouPreferences.getInstance().getString("CONFIGS_AUXILIARY_MODULES", ""));
        params.put("share", SogouPreferences.getInstance().getString("CONFIGS_SHARE", ""));
        params.put("activities", SogouPreferences.getInstance().getString("CONFIGS_ACTIVITYS", ""));
        params.put("video_channel", SogouPreferences.getInstance().getString("video_channel", ""));
        params.put("weixin_channel", SogouPreferences.getInstance().getString("weixin_channel", ""));
        // JsonObjectParser yields the raw JSONObject; the ConvertCallback is what turns it into a
        // ConfigResponse.
        getUserConfigs(context, params, new JsonObjectParser(), callback);
    }

    @Override
    public void uploadChannelList(Context context, List<ChannelEntity> items, final ResponseCallback<Boolean> callback) {
        // Serialises the channels in list order. An empty list still uploads the body "[]".
        JSONArray jsonArray = new JSONArray();
        for (ChannelEntity item : items) {
            jsonArray.put(item.toJson());
        }
        // The acknowledgement parser ignores the reply's content and yields true whenever the
        // helper gets as far as calling it.
        JsonResponseParser<Boolean> parser = new JsonResponseParser<Boolean>() {
            @Override
            public Boolean parseJson(JSONObject json) throws JSONException {
                return true;
            }
        };
        final HashMap<String, String> params = new HashMap<>();
        // An empty-valued weixin_channel query key goes with the body on the same user/configs
        // path that the config GETs use.
        params.put("weixin_channel", "");

        // Goes through postRequestWithBody directly rather than postRequest, because this call
        // needs query parameters as well as the encrypted body.
        postRequestWithBody(context, "user/configs", jsonArray.toString(), parser, callback, params);
    }

    @Override
    public void fetchEntryList(Context context, final boolean hasChannelList, int streamId, final ResponseCallback<ChannelData> callback) {
        // Action "1" plus an end stream id fetches the home feed page; the recommend channel is
        // serialised into the "channel" parameter so the server knows which feed to use.
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "1");
        params.put("end_stream_id", streamId + "");
        params.put("channel", ChannelEntity.createRecommend().toJson().toString());
        JsonResponseParser<ChannelData> parser = new JsonResponseParser<ChannelData>() {
            @Override
            public ChannelData parseJson(JSONObject json) throws JSONException {
                // getJSONObject and getJSONArray throw JSONException when a key is missing, so the
                // reply must hold feed.result.article_list or parsing fails as a whole.
                JSONObject feedJson = json.getJSONObject("feed");
                JSONObject result = feedJson.getJSONObject("result");
                JSONArray articleList = result.getJSONArray("article_list");
                ArrayList<FeedItem> articles = WeixinTopicUtils.parseArticles(articleList);
                ArrayList<ChannelEntity> channels = null;
                // The channel block is only read when the caller asked for it, and then it is
                // mandatory: a missing object throws. The inner "result" array uses optJSONArray,
                // so only that array may be absent.
                if (hasChannelList) {
                    JSONObject topChannels = json.getJSONObject("weixin_channel");
                    channels = WeixinTopicUtils.parseChannels(topChannels.optJSONArray("result"));
                }
                ChannelData data = new ChannelData();
                data.setChannels(channels);
                data.setEntities(articles);
                return data;
            }
        };
        // GET user/homepage; the result carries null channels when hasChannelList is false.
        getRequest(context, "user/homepage", parser, params, callback);
    }

    @Override
    public void fetchChannelArticles(Context context, int action, String channelId, ChannelEntity channel, final boolean hasChannelList,
                                     int startStreamId, int endStreamId, boolean isPullReflash, final ResponseCallback<ChannelFeed> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", action + "");
        // Only action 2 sends a start stream id, bounding the page on both sides. Example:
        // action=2, start=10, end=30 sends action=2&start_stream_id=10&end_stream_id=30, while
        // action=1 with the same ids sends only action=1&end_stream_id=30.
        if (action == 2) {
            params.put("start_stream_id", startStreamId + "");
        }
        params.put("end_stream_id", endStreamId + "");
        params.put("channel", channel.toJson().toString());
        JsonResponseParser<ChannelFeed> parser = new JsonResponseParser<ChannelFeed>() {
            @Override
            public ChannelFeed parseJson(JSONObject json) throws JSONException {
                JSONArray articleList = json.getJSONArray("article_list");
                ArrayList<FeedItem> articles = WeixinTopicUtils.parseArticles(articleList);
                ArrayList<ChannelEntity> channels = null;
                // Unlike the home feed, the channel list here is optional; a missing channel_list
                // leaves channels null even when hasChannelList is true.
                JSONArray channel_list = json.optJSONArray("channel_list");
                if (hasChannelList && channel_list != null) {
                    channels = WeixinTopicUtils.parseChannels(channel_list);
                }
                return new ChannelFeed(channels, articles);
            }
        };
        // The reply is read from its top level (article_list directly), not from a nested
        // feed.result as in fetchEntryList.
        getRequest(context, "user/feed/channel", parser, params, callback);
    }


    @Override
    public void fetchVideoArticles(Context context, int action, String channelId, ChannelEntity channel, final boolean hasChannelList,
                                  int startStreamId, int endStreamId, boolean isPullReflash, final ResponseCallback<ChannelFeed> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", action + "");
        if (action == 2) {
            params.put("start_stream_id", startStreamId + "");
        }
        params.put("end_stream_id", endStreamId + "");
        // Same paging rules as fetchChannelArticles, but the channel is sent under "vchan" instead
        // of "channel", and the request goes to user/feed/video.
        params.put("vchan", channel.toJson().toString());
        JsonResponseParser<ChannelFeed> parser = new JsonResponseParser<ChannelFeed>() {
            @Override
            public ChannelFeed parseJson(JSONObject json) throws JSONException {
                JSONArray articleList = json.getJSONArray("article_list");
                ArrayList<FeedItem> articles = WeixinTopicUtils.parseArticles(articleList);
                ArrayList<ChannelEntity> channels = null;
                JSONArray channel_list = json.optJSONArray("channel_list");
                if (hasChannelList && channel_list != null) {
                    channels = WeixinTopicUtils.parseChannels(channel_list);
                }
                return new ChannelFeed(channels, articles);
            }
        };
        getRequest(context, "user/feed/video", parser, params, callback);
    }


    @Override
    public void locateCity(Context context, final ResponseCallback<CityEntity> callback) {
        // Delegates to CityEntity.PARSER, so any parse failure surfaces as that parser reports it.
        JsonResponseParser<CityEntity> parser = new JsonResponseParser<CityEntity>() {
            @Override
            public CityEntity parseJson(JSONObject json) throws JSONException {
                return CityEntity.PARSER.parse(json);
            }
        };
        // No query parameters are passed; the null map goes to WeixinTopicUtils.encodeParams.
        getRequest(context, "user/location", parser, null, callback);
    }

    @Override
    public void requestSwitchCity(Context context, int city, final ResponseCallback<Boolean> callback) {
        // The body is {"selected_city_id": city}. A JSONException is only printed, so the post
        // still goes out with whatever the object holds at that point.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("selected_city_id", city);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonResponseParser<Boolean> parser = new JsonResponseParser<Boolean>() {
            @Override
            public Boolean parseJson(JSONObject json) throws JSONException {
                return true;
            }
        };

        // Switching city is a POST to the same user/location path that locateCity reads with GET.
        postRequest(context, "user/location", jsonObject.toString(), parser, callback);
    }

    @Override
    public void fetchSubscriptions(Context context, ChannelEntity selected, List<SubscribeEntity> items, final boolean isCn,
                                 final ResponseCallback<SubscribeResponse> callback) {
        JsonResponseParser<SubscribeResponse> parser = new JsonResponseParser<SubscribeResponse>() {
            @Override
            public SubscribeResponse parseJson(JSONObject json) throws JSONException {
                return SubscribeResponse.parse(json);
            }
        };
        HashMap<String, String> params = new HashMap<>();
        // Concatenating a boolean with "" gives the literal "true" or "false".
        params.put("need_recsublist", isCn + "");
        // The subscribed items travel as a JSON array string inside the query, not in a body.
        params.put("items", ListUtil.toJsonArray(items).toString());
        getRequest(context, "user/subs/kwacc", parser, params, callback);

    }

    @Override
    public void fetchSubscribeInfo(Context context, SubscribeEntity entity, boolean need_article_list, ResponseCallback<SubscribeInfo> callback) {
        JsonResponseParser<SubscribeInfo> parser = new JsonResponseParser<SubscribeInfo>() {
            @Override
            public SubscribeInfo parseJson(JSONObject json) throws JSONException {
                return SubscribeInfo.parse(json);
            }
        };
        HashMap<String, String> params = new HashMap<>();
        // The entity is serialised as a JSON string under the "item" query key.
        params.put("item", entity.toJson().toString());
        params.put("need_article_list", "false");
        getRequest(context, "resource/kwacc", parser, params, callback);
    }

    @Override
    public void subscribeAccount(Context context, SubscribeEntity entity, ResponseCallback<Boolean> callback) {
        JsonResponseParser<Boolean> parser = new JsonResponseParser<Boolean>() {
            @Override
            public Boolean parseJson(JSONObject json) throws JSONException {
                return true;
            }
        };
        // Subscribing sends the entity as the encrypted POST body to user/subs/kwacc.
        postRequest(context, "user/subs/kwacc", entity.toJson().toString(), parser, callback);

    }

    @Override
    public void unsubscribeAccount(Context context, SubscribeEntity entity, ResponseCallback<Boolean> callback) {
        JsonResponseParser<Boolean> parser = new JsonResponseParser<Boolean>() {
            @Override
            public Boolean parseJson(JSONObject json) throws JSONException {
                return true;
            }
        };
        HashMap<String, String> params = new HashMap<>();
        params.put("item", entity.toJson().toString());
        // Unsubscribing uses the same path but a DELETE, and sends the entity twice: once as the
        // encrypted body and once as the plain "item" query parameter.
        postRequestWithMap(context, "user/subs/kwacc", entity.toJson().toString(), parser, callback, params);

    }

    //处理动作4
    private void trackOpen(@Nullable Context context, NewsEntity record, int action,
                              String source, long duration, boolean didFinish, String option, ResponseCallback<Boolean> callback) {


        // Re-checks the action code, so a direct call with any other code sends nothing and never
        // calls the callback. The event body is {action, target_item:{title, link, appendix},
        // source}.
        if (action == 4) {
            JSONObject jsonObject = new JSONObject();

            try {
                JSONObject targetItem = new JSONObject();
                targetItem.put("title", record.title);
                targetItem.put("link", record.openLink);
                targetItem.put("appendix", record.appendix);
                jsonObject.put("action", action);
                // putOpt skips null values; targetItem is never null here, so target_item is
                // always present. A null field passed to put inside it leaves that key out.
                jsonObject.putOpt("target_item", targetItem);
                jsonObject.put("source", source);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonResponseParser<Boolean> parser = new JsonResponseParser<Boolean>() {
                @Override
                public Boolean parseJson(JSONObject json) throws JSONException {
                    return true;
                }
            };

            // A JSONException above is only printed, so a partly built event may still be posted.
            postRequest(context, "user/track", jsonObject.toString(), parser, callback);
        }
    }

    //处理动作5
    private void trackDislike(@Nullable Context context, NewsEntity record, int action,
                              String source, long duration, boolean didFinish, String option, ResponseCallback<Boolean> callback) {


        // Dislike event, action 5. The body shape is the same as for opens; only the action value
        // differs.
        if (action == 5) {
            JSONObject jsonObject = new JSONObject();

            try {
                JSONObject targetItem = new JSONObject();
                targetItem.put("title", record.title);
                targetItem.put("link", record.openLink);
                targetItem.put("appendix", record.appendix);
                jsonObject.put("action", action);
                jsonObject.putOpt("target_item", targetItem);
                jsonObject.put("source", source);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonResponseParser<Boolean> parser = new JsonResponseParser<Boolean>() {
                @Override
                public Boolean parseJson(JSONObject json) throws JSONException {
                    return true;
                }
            };

            postRequest(context, "user/track", jsonObject.toString(), parser, callback);
        }
    }

    //处理动作6
    private void trackShare(@Nullable Context context, NewsEntity record, int action,
                              String source, long duration, boolean didFinish, String option, ResponseCallback<Boolean> callback) {


        // Share event, action 6, with the same body shape as the open and dislike events.
        if (action == 6) {
            JSONObject jsonObject = new JSONObject();

            try {
                JSONObject targetItem = new JSONObject();
                targetItem.put("title", record.title);
                targetItem.put("link", record.openLink);
                targetItem.put("appendix", record.appendix);
                jsonObject.put("action", action);
                jsonObject.putOpt("target_item", targetItem);
                jsonObject.put("source", source);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonResponseParser<Boolean> parser = new JsonResponseParser<Boolean>() {
                @Override
                public Boolean parseJson(JSONObject json) throws JSONException {
                    return true;
                }
            };

            postRequest(context, "user/track", jsonObject.toString(), parser, callback);
        }
    }

    //处理动作8
    private void trackDuration(@Nullable Context context, NewsEntity record, int action,
                               String source, long duration, boolean didFinish, String option, ResponseCallback<Boolean> callback) {


        // Duration event, action 8. It adds "duration" (the long as given) and "finished" to the
        // common body.
        if (action == 8) {
            JSONObject jsonObject = new JSONObject();

            try {
                JSONObject targetItem = new JSONObject();
                targetItem.put("title", record.title);
                targetItem.put("link", record.openLink);
                targetItem.put("appendix", record.appendix);
                jsonObject.put("action", action);
                jsonObject.putOpt("target_item", targetItem);
                jsonObject.put("source", source);
                // No unit conversion is done here; duration is sent exactly as the caller passed
                // it.
                jsonObject.put("duration", duration);
                jsonObject.put("finished", didFinish);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonResponseParser<Boolean> parser = new JsonResponseParser<Boolean>() {
                @Override
                public Boolean parseJson(JSONObject json) throws JSONException {
                    return true;
                }
            };
            postRequest(context, "user/track", jsonObject.toString(), parser, callback);
        }
    }

    //处理动作9
    private void trackOption(@Nullable Context context, NewsEntity record, int action,
                             String source, long duration, boolean didFinish, String option, ResponseCallback<Boolean> callback) {


        // Option event, action 9. It adds the chosen option under "option_id".
        if (action == 9) {
            JSONObject jsonObject = new JSONObject();

            try {
                JSONObject targetItem = new JSONObject();
                targetItem.put("title", record.title);
                targetItem.put("link", record.openLink);
                targetItem.put("appendix", record.appendix);
                jsonObject.put("action", action);
                jsonObject.putOpt("target_item", targetItem);
                jsonObject.put("source", source);
                // putOpt leaves option_id out entirely when option is null, instead of sending a
                // null.
                jsonObject.putOpt("option_id", option);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonResponseParser<Boolean> parser = new JsonResponseParser<Boolean>() {
                @Override
                public Boolean parseJson(JSONObject json) throws JSONException {
                    return true;
                }
            };


            postRequest(context, "user/track", jsonObject.toString(), parser, callback);
        }
    }

    //处理动作3
    private void addFavoriteArticle(@Nullable Context context, NewsEntity record, int action,
                                  String source, long duration, boolean didFinish, String option, ResponseCallback<Boolean> callback) {

        // Favorite-add, action 3. Unlike the track events, it posts a flat article object (no
        // action or target_item wrapper) to user/subs/article.
        if (action == 3) {
            JSONObject jsonObject = new JSONObject();

            try {
                JSONArray imgJsonArray = new JSONArray();
                // record.imageList must be non-null: a NullPointerException here is not a
                // JSONException, so the catch below does not stop it. The images are copied in
                // order into the img_list array.
                for (int index = 0; index < record.imageList.size(); index++) {
                    imgJsonArray.put(record.imageList.get(index));
                }

                // These fields mirror what removeFavoriteArticle sends, plus img_list, so the
                // server can match the article on later removal.
                jsonObject.put("appendix", record.appendix);
                jsonObject.put("title", record.title);
                jsonObject.put("link", record.openLink);
                jsonObject.putOpt("img_list", imgJsonArray);
                jsonObject.put("pub_source", record.pubSource);
                jsonObject.put("type", record.layoutType);
                jsonObject.put("video_type", record.videoType); //视频类型

            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonResponseParser<Boolean> parser = new JsonResponseParser<Boolean>() {
                @Override
                public Boolean parseJson(JSONObject json) throws JSONException {
                    return true;
                }
            };

            // Adding a favorite is a POST to the same path that removal hits with DELETE and
            // loadFavoriteNews reads with GET.
            postRequest(context, "user/subs/article", jsonObject.toString(), parser, callback);
        }
    }

    //处理动作7
    private void removeFavoriteArticle(@Nullable Context context, NewsEntity record, int action,
                                      String source, long duration, boolean didFinish, String option, ResponseCallback<Boolean> callback) {

        // Has no action check of its own; it relies on submitActionRecord routing only code 7
        // here.
        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("appendix", record.appendix);
            jsonObject.put("title", record.title);
            jsonObject.put("link", record.openLink);
            jsonObject.put("pub_source", record.pubSource);
            jsonObject.put("type", record.layoutType);
            jsonObject.put("video_type", record.videoType); //视频类型

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The same article JSON is sent twice: as the "item" query value and as the encrypted
        // DELETE body.
        HashMap<String, String> params = new HashMap<>();
        params.put("item", jsonObject.toString());

        JsonResponseParser<Boolean> parser = new JsonResponseParser<Boolean>() {
            @Override
            public Boolean parseJson(JSONObject json) throws JSONException {
                return true;
            }
        };

        // postRequestWithQuery issues a DELETE.
        postRequestWithQuery(context, "user/subs/article", jsonObject.toString(), parser, params, callback);

    }


    @Override
    public void submitActionRecord(@Nullable Context context, NewsEntity record, int action,
                                   String source, long duration, boolean didFinish, String option, ResponseCallback<Boolean> callback) {

        // A null record ends the call without a request or a callback.
        if (record != null) {

            // Only codes 3 to 9 are routed. Any other code, including 10 and 11 (sent by
            // submitUnlikeReasons and trackAccountClick), falls through the switch, and the
            // callback is never called.
            switch (action) {
                case 4:
                    trackOpen(context, record, action, source, duration, didFinish, option, callback);
                    break;
                case 5:
                    trackDislike(context, record, action, source, duration, didFinish, option, callback);
                    break;
                case 6:
                    trackShare(context, record, action, source, duration, didFinish, option, callback);
                    break;
                case 9:
                    trackOption(context, record, action, source, duration, didFinish, option, callback);
                    break;
                case 8:
                    trackDuration(context, record, action, source, duration, didFinish, option, callback);
                    break;
                case 3:
                    addFavoriteArticle(context, record, action, source, duration, didFinish, option, callback);
                    break;
                case 7:
                    removeFavoriteArticle(context, record, action, source, duration, didFinish, option, callback);
                    break;

            }


        }
    }

    @Override
    public void sendAppPingback(Context context, String url, String packageName, int action) {
        // Empty or null URLs are ignored. The URL must already have a query string, since
        // "&atype=" is appended. Example: a URL ending in "?x=1" with action 2 becomes
        // "...?x=1&atype=2".
        if (!TextUtils.isEmpty(url)) {
            // Fire-and-forget: enqueue gets a null callback, and no context or parser is set.
            HttpRequests.get(url + "&atype=" + action).build().enqueue(null);
        }
    }

    @Override
    public void sendAdShowPingback(String info) {
        // info is used as the complete request URL, unchanged; an empty string sends nothing.
        if (!TextUtils.isEmpty(info)) {
            HttpRequests.get(info).build().enqueue(null);
        }
    }

    @Override
    public void trackAccountClick(@Nullable Context context, SubscribeEntity entity, String source, ResponseCallback<Boolean> callback) {
        // A null entity sends nothing. The event uses action 11, and its target_item describes an
        // account (name, id, type, its own source) rather than an article.
        if (entity != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                JSONObject targetItem = new JSONObject();
                targetItem.put("name", entity.name);
                targetItem.put("id", entity.id);
                targetItem.put("type", entity.type);
                targetItem.put("source", entity.source); // subs source
                jsonObject.put("action", 11);
                jsonObject.putOpt("target_item", targetItem);
                // The outer "source" is the caller's placement, separate from target_item.source,
                // which comes from the entity.
                jsonObject.put("source", source);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonResponseParser<Boolean> parser = new JsonResponseParser<Boolean>() {
                @Override
                public Boolean parseJson(JSONObject json) throws JSONException {
                    return true;
                }
            };
            postRequest(context, "user/track", jsonObject.toString(), parser, callback);
        }
    }

    @Override
    public void submitUnlikeReasons(@Nullable Context context, NewsEntity record,
                                  HashMap<String, Integer> unlikeDetails, ResponseCallback<Boolean> callback) {
        // A null record sends nothing and does not call the callback. This builds action 10, which
        // submitActionRecord does not route.
        if (record != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                JSONObject targetItem = new JSONObject();
                targetItem.put("title", record.title);
                targetItem.put("link", record.openLink);
                targetItem.put("appendix", record.appendix);
                jsonObject.put("action", 10);
                jsonObject.putOpt("target_item", targetItem);
                // Here the outer source is taken from the record's pubSource, not from a caller
                // argument as in the other track events.
                jsonObject.put("source", record.pubSource);

                // unlikeListJson builds the list by string concatenation.
                String unlikeListJson = unlikeListJson(unlikeDetails);

                // The list is put as a string, so in the body it appears as a quoted JSON string
                // value, not as a nested array.
                jsonObject.put("unlike_list", unlikeListJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonResponseParser<Boolean> parser = new JsonResponseParser<Boolean>() {
                @Override
                public Boolean parseJson(JSONObject json) throws JSONException {
                    return true;
                }
            };
            postRequest(context, "user/track", jsonObject.toString(), parser, callback);
        }
    }

    /**
     * Turns each map entry into a one-key object {"key":value} inside a JSON-like array string.
     * Keys are written without escaping, and entry order follows the HashMap's iteration order.
     */
    public static String unlikeListJson(HashMap<String, Integer> unlikeDetails) {// unlike_list
        StringBuilder touStrBuf = new StringBuilder();
        touStrBuf.append("[");
        // Each entry appends its object followed by a comma, so after the loop a non-empty buffer
        // always ends with ",".
        for (Map.Entry<String, Integer> entry : unlikeDetails.entrySet()) {
            touStrBuf.append("{\"");
            touStrBuf.append(entry.getKey()).append("\":");
            touStrBuf.append(entry.getValue()).append("},");
        }
        // Drop the trailing comma; an empty map yields "[]"
        int lastComma = touStrBuf.lastIndexOf(",");
        // Example: entries a=1 and b=2 build "[{"a":1},{"b":2},". The last comma is the trailing
        // one, so cutting there and adding "]" gives "[{"a":1},{"b":2}]".
        String touStr = lastComma >= 0 ? touStrBuf.substring(0, lastComma) : touStrBuf.toString();
        return touStr + "]";
    }

    @Override
    public void loadFavoriteNews(final Context context, ResponseCallback<Boolean> callback) {
        // The empty object becomes "{}", which goes out as the "item" query value.
        JSONObject jsonObject = new JSONObject();

        HashMap<String, String> params = new HashMap<>();
        params.put("item", jsonObject.toString());


        JsonResponseParser<Boolean> parser = new JsonResponseParser<Boolean>() {
            @Override
            public Boolean parseJson(JSONObject json) throws JSONException {
                // The parser has a side effect: it stores every parsed favorite through
                // FavoriteNewsDao before reporting true, so the callback's success means the local
                // store was already updated.
                List<FavoriteNewsItem> parsedItems = WeixinTopicUtils.parseFavorList(json);
                FavoriteNewsDao.addFavorites(context, parsedItems);
                return true;
            }
        };
        // GET on user/subs/article, the read counterpart of the favorite add and remove calls.
        getRequest(context, "user/subs/article", parser, params, callback);

    }

    @Override
    public void fetchRelatedData(Context context, String url, String title, ResponseCallback<FeedData> callback) {
        // The reply has three independent sections. Each parser returns null when its section is
        // missing, is not code-ok, lacks a result, or has an empty list, so FeedData may hold any
        // mix of nulls.
        JsonResponseParser<FeedData> parser = new JsonResponseParser<FeedData>() {
            @Override
            public FeedData parseJson(JSONObject json) throws JSONException {
                List<NewsEntity> relatedArticles = parseRelatedArticles(json);
                List<SubscribeEntity> relatedSubscribes = parseRelatedTags(json);
                List<CommentRecord> commentRecords = parseComments(json);
                return new FeedData(relatedArticles, relatedSubscribes, commentRecords);
            }

            @Nullable
            private List<NewsEntity> parseRelatedArticles(JSONObject json) throws JSONException {
                // Uses opt accessors throughout, so a malformed section yields null instead of
                // failing the whole reply. Entries for which NewsEntity.fromJson returns null are
                // dropped.
                JSONObject relativeArticle = json.optJSONObject("relative_article");
                if (relativeArticle != null && WeixinTopicUtils.isCodeOk(relativeArticle)) {
                    JSONObject result = relativeArticle.optJSONObject("result");
                    if (result != null) {
                        JSONArray jsonArray = result.optJSONArray("article_list");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            int size = jsonArray.length();
                            List<NewsEntity> result1 = new ArrayList<NewsEntity>(size);
                            for (int i = 0; i < size; i++) {
                                JSONObject jsonItem = jsonArray.optJSONObject(i);
                                NewsEntity item = NewsEntity.fromJson(jsonItem);
                                if (item != null) {
                                    result1.add(item);
                                }
                            }
                            return result1;
                        }
                    }
                }
                return null;

            }

            @Nullable
            private List<SubscribeEntity> parseRelatedTags(JSONObject json) {
                // Same pattern for related accounts, read from relative_tag.result.subscribe_list.
                JSONObject relativeTag = json.optJSONObject("relative_tag");
                if (relativeTag != null && WeixinTopicUtils.isCodeOk(relativeTag)) {
                    JSONObject result = relativeTag.optJSONObject("result");
                    if (result != null) {
                        JSONArray jsonArray = result.optJSONArray("subscribe_list");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            int size = jsonArray.length();
                            List<SubscribeEntity> result1 = new ArrayList<SubscribeEntity>(size);
                            for (int i = 0; i < size; i++) {
                                JSONObject jsonItem = jsonArray.optJSONObject(i);
                                SubscribeEntity item = SubscribeEntity.fromJson(jsonItem);
                                if (item != null) {
                                    result1.add(item);
                                }
                            }
                            return result1;
                        }
                    }
                }
                return null;
            }

            @Nullable
            private List<CommentRecord> parseComments(JSONObject json) {
                // Comments come from comment.result.comments. Their shared topic id comes from
                // result.abstract.topic_id.
                JSONObject comment = json.optJSONObject("comment");
                if (comment != null && WeixinTopicUtils.isCodeOk(comment)) {
                    JSONObject result = comment.optJSONObject("result");
                    if (result != null) {
                        JSONArray comments = result.optJSONArray("comments");
                        JSONObject anAbstract = result.optJSONObject("abstract");
                        // optLong gives 0 when topic_id is absent, and a missing abstract also
                        // gives 0, so every comment in that case is stamped with topic id 0.
                        long topicId = anAbstract != null ? anAbstract.optLong("topic_id") : 0;
                        if (comments != null && comments.length() > 0) {
                            int size = comments.length();
                            List<CommentRecord> data = new ArrayList<CommentRecord>(size);
                            for (int i = 0; i < size; i++) {
                                JSONObject item = comments.optJSONObject(i);
                                CommentRecord record = CommentRecord.parse(item);
                                if (record != null) {
                                    // The section-level topic id overwrites whatever
                                    // CommentRecord.parse set on each record.
                                    record.topicId = topicId;
                                    data.add(record);
                                }
                            }
                            return data;
                        }
                    }
                }
                return null;
            }
        };

        // The article is identified by title and url in one JSON object. A JSONException is only
        // printed, and the request is still sent.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", title);
            jsonObject.put("url", url);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("item", jsonObject.toString());
        // GET on resource/article/auxiliary; the article key travels in the "item" query
        // parameter.
        getRequest(context, "resource/article/auxiliary", parser, params, callback);
    }

    @Override
    public void fetchDetail(Context context, String url, String title, ResponseCallback<FeedData> callback) {
        JsonResponseParser<FeedData> parser = new JsonResponseParser<FeedData>() {
            @Override
            public FeedData parseJson(JSONObject json) throws JSONException {
                // Only the article list is filled; the subscribe and comment slots of FeedData are
                // always null here.
                List<NewsEntity> articles = parseArticleList(json);
                return new FeedData(articles, null, null);
            }

            @Nullable
            private List<NewsEntity> parseArticleList(JSONObject json) throws JSONException {
                // Reads article_list from the top level of the reply, with no code check. Missing
                // or empty gives null, and entries that fail NewsEntity.fromJson are skipped.
                JSONArray jsonArray = json.optJSONArray("article_list");
                if (jsonArray != null && jsonArray.length() > 0) {
                    int size = jsonArray.length();
                    List<NewsEntity> result = new ArrayList<NewsEntity>(size);
                    for (int i = 0; i < size; i++) {
                        JSONObject jsonItem = jsonArray.optJSONObject(i);
                        NewsEntity item = NewsEntity.fromJson(jsonItem);
                        if (item != null) {
                            result.add(item);
                        }
                    }
                    return result;
                }
                return null;
            }
        };

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", title);
            jsonObject.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("item", jsonObject.toString());
        // Same "item" parameter as fetchRelatedData, but sent to
        // resource/article/relative_article.
        getRequest(context, "resource/article/relative_article", parser, params, callback);
    }

    /**
     * Encrypts with the shared AesCipher instance. If encryption throws, the exception is printed
     * and "" is returned, so the request is still sent with that value as its body.
     */
    private String encryptParam(String param) {
        String query_content = "";
        try {
            query_content = AesCipher.getInstance().encrypt(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return query_content;
    }

    /**
     * Builds a GET from the host, the path and encodeParams of params, and queues it at once. The
     * returned request is already enqueued.
     */
    private <T> HttpRequest<T> getRequest(Context context, String path, ResponseParser<T> parser, @Nullable Map<String, String> params, ResponseCallback<T> callback) {
        // With a null params map, the query part is whatever WeixinTopicUtils.encodeParams returns
        // for null; "?" is appended in every case.
        String query = WeixinTopicUtils.encodeParams(params);
        return HttpRequests.get(baseUrl() + path + "?" + query)
                .context(context)
                .parser(parser)
                .enqueue(callback);

    }

    private <T> HttpRequest<T> postRequest(Context context, String path, String body, ResponseParser<T> parser,
                                           ResponseCallback<T> callback) {
        // Shorthand for an encrypted POST with no query parameters; the track, subscribe, city and
        // favorite-add calls use it.
        return postRequestWithBody(context, path, body, parser, callback, null);
    }

    /**
     * Every body sent through here is encrypted first.
     */
    private <T> HttpRequest<T> postRequestWithBody(Context context, String path, String body, ResponseParser<T> parser,
                                                   ResponseCallback<T> callback, @Nullable Map<String, String> params) {
        String query = WeixinTopicUtils.encodeParams(params);
        // Unlike GETs, the data goes in the body, and encryptParam runs on it before the request
        // is queued.
        return HttpRequests.post(baseUrl() + path + "?" + query)
                .context(context)
                .body(encryptParam(body))
                .parser(parser)
                .enqueue(callback);
    }

    /**
     * Despite its name, this sends a DELETE. Its request is identical to postRequestWithMap's;
     * only the order of the params and callback arguments differs.
     */
    private <T> HttpRequest<T> postRequestWithQuery(Context context, String path, String body, ResponseParser<T> parser,
                                                    @Nullable Map<String, String> params, ResponseCallback<T> callback) {
        String query = WeixinTopicUtils.encodeParams(params);
        // This helper issues a DELETE with an encrypted body.
        return HttpRequests.delete(baseUrl() + path + "?" + query)
                .context(context)
                .body(encryptParam(body))
                .parser(parser)
                .enqueue(callback);
    }

    /**
     * Builds the same encrypted-body DELETE as postRequestWithQuery; unsubscribeAccount uses this
     * one.
     */
    private <T> HttpRequest<T> postRequestWithMap(Context context, String path, String body, ResponseParser<T> parser,
                                                  ResponseCallback<T> callback, @Nullable Map<String, String> params) {
        String query = WeixinTopicUtils.encodeParams(params);
        return HttpRequests.delete(baseUrl() + path + "?" + query)
                .context(context)
                .body(encryptParam(body))
                .parser(parser)
                .enqueue(callback);
    }

    // Sends a single key/value pair to user/configs
    private <T> HttpRequest<T> postUserConfigs(Context context, String key, String value, ResponseParser<T> parser,
                                               ResponseCallback<T> callback) {
        // A fresh single-entry map, so no other config keys are sent with it.
        Map<String, String> params = new HashMap<>();
        params.put(key, value);
        return getUserConfigs(context, params, parser, callback);
    }

    private <T> HttpRequest<T> getUserConfigs(Context context, Map<String, String> params, ResponseParser<T> parser,
                                              ResponseCallback<T> callback) {
        // The path is fixed to user/configs, and the parameters always go in the query; no body is
        // sent.
        String query = WeixinTopicUtils.encodeParams(params);
        return HttpRequests.get(baseUrl() + "user/configs?" + query)
                .context(context)
                .parser(parser)
                .enqueue(callback);
    }

    @NonNull
    private String baseUrl() {
        // The host comes from ChannelCacheManager on each call, and a "/" is added, so every path
        // passed to the helpers is relative. Example: host H and path "user/location" give
        // "H/user/location?...".
        return ChannelCacheManager.getInstance().getHost() + "/";
    }
}

package com.evrovan.weixintopic;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.app.SogouApplication;
import com.evrovan.log.DeviceIds;
import com.evrovan.log.LocationHelper;
import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.fav.FavoriteNewsItem;
import com.evrovan.weixintopic.read.entity.FeedItem;
import com.evrovan.weixintopic.read.entity.NewsEntity;
import com.evrovan.weixintopic.read.entity.RecommendEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of the news API: feed parsing, query encoding, common device params, URL kinds.
 */
public class WeixinTopicUtils {

    /**
     * Feed items of the array; entries the entities reject are left out.
     */
    public static ArrayList<FeedItem> parseArticles(JSONArray array) throws JSONException {
        ArrayList<FeedItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            FeedItem item = parseArticle(array.getJSONObject(i));
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    public static FeedItem parseArticle(JSONObject json) throws JSONException {
        return parseArticleByType(json, json.optInt("type"));
    }

    /**
     * Type 5 is a card of recommended accounts; every other type is an article (null if invalid).
     */
    public static FeedItem parseArticleByType(JSONObject json, int type) throws JSONException {
        return FeedItem.isAdType(type) ? RecommendEntity.fromJson(json) : NewsEntity.fromJson(json);
    }

    /**
     * The channels of the array (empty for null).
     */
    public static ArrayList<ChannelEntity> parseChannels(JSONArray array) {
        ArrayList<ChannelEntity> channels = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    channels.add(ChannelEntity.parser.parse(json));
                }
            }
        }
        return channels;
    }

    /**
     * The user's favourites: {"article_list":[{"link","open_link","title","img_list","pub_source",
     * "type","video_type","favor_time"}]}; entries without a link are left out.
     */
    public static List<FavoriteNewsItem> parseFavorList(JSONObject json) throws JSONException {
        List<FavoriteNewsItem> items = new ArrayList<>();
        JSONArray array = json.optJSONArray("article_list");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject article = array.getJSONObject(i);
            FavoriteNewsItem item = new FavoriteNewsItem();
            item.link = article.optString("link");
            if (TextUtils.isEmpty(item.link)) {
                continue;
            }
            item.openLink = article.optString("open_link");
            item.title = article.optString("title");
            JSONArray images = article.optJSONArray("img_list");
            item.imageList = new ArrayList<>();
            for (int k = 0; images != null && k < images.length(); k++) {
                item.imageList.add(images.getString(k));
            }
            item.pubSource = article.optString("pub_source");
            item.layoutType = article.optInt("type", item.layoutType);
            item.videoType = article.optInt("video_type");
            item.favorTime = article.optString("favor_time");
            items.add(item);
        }
        return items;
    }

    /**
     * A module of a server reply is usable when its code is "ok".
     */
    public static boolean isCodeOk(JSONObject json) {
        return json != null && "ok".equals(json.optString("code"));
    }

    /**
     * The params as a URL query ("k=v&k=v", UTF-8 encoded); "" for null.
     */
    public static String encodeParams(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            try {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (query.length() > 0) {
                        query.append('&');
                    }
                    String value = entry.getValue() == null ? "" : entry.getValue();
                    query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(value, "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return query.toString();
    }

    /**
     * The device fields every request to the news pages carries.
     */
    public static void putCommonParams(JSONObject json) throws JSONException {
        Context context = SogouApplication.getInstance();
        json.put("mid", DeviceIds.getMid());
        json.put("userinfo", DeviceIds.getDeviceInfo(context));
        json.put("distribution", DeviceIds.getChannel(context));
        json.put("ver", SogouApplication.VERSION_NAME);
        json.put("os", "android");
        json.put("req_ver", 5);
        LocationHelper.LocationInfo location = LocationHelper.readSavedLocation();
        if (location != null) {
            json.put("location", location.getLongitudeLatitude());
        }
    }

    /**
     * Publish time (seconds) as shown on a card: "刚刚", "N分钟前", "N小时前", else the date.
     */
    public static String formatPubTime(String pubTime) {
        long seconds;
        try {
            seconds = Long.parseLong(pubTime);
        } catch (NumberFormatException e) {
            return "";
        }
        long minutes = (System.currentTimeMillis() / 1000 - seconds) / 60;
        if (minutes < 1) {
            return "刚刚";
        } else if (minutes < 60) {
            return minutes + "分钟前";
        } else if (minutes < 24 * 60) {
            return minutes / 60 + "小时前";
        }
        return new SimpleDateFormat("MM-dd", Locale.US).format(new Date(seconds * 1000));
    }

    /** An assessment (测试) article. */
    public static boolean isAssessmentUrl(String url) {
        return url.toLowerCase().contains("/assessment");
    }

    /** A campaign (专题) page. */
    public static boolean isWeixinCampaignUrl(String url) {
        return url.toLowerCase().contains("/campaign");
    }

    /** A news article (as opposed to an official-account article). */
    public static boolean isWeixinNewsUrl(String url) {
        return url.toLowerCase().contains("/news");
    }
}

/*
 * Models one article in the feed and converts it to and from JSON. fromJson is the strict parser
 * and returns null for any item it rejects. It checks title, type and link, requires a read count
 * for type 10, checks whether the app is installed for url types 1 and 2, and validates vote
 * options. A JSONException from the list helpers reaches the caller. fromString is a looser parser
 * for a JSON string that skips most of those checks. toJson writes the same keys fromJson reads,
 * and getKey, toNewsKey and getKeyId all build identity from getOpenOrLink; link, layoutType,
 * timestamp, streamId and readState are inherited from FeedItem.
 */
package com.evrovan.weixintopic.read.entity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evrovan.app.SogouApplication;
import com.taltevel.common.util.AppLauncher;
import com.taltevel.common.util.Md5Util;
import com.taltevel.common.util.ListUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装微信公众号文章的类
 */
public class NewsEntity extends FeedItem {

    /**
     * Empty by default so getOpenOrLink falls back to link when the feed gives no open_link.
     */
    public String openLink = "";
    public String title;
    public ArrayList<String> imageList;
    public String pubSource;
    public int videoType;
    public int readNum;
    /**
     * -1 stays when the feed has no comment_num key; toJson writes it back as -1, and fromJson
     * then reads that -1 because the key is present.
     */
    public int commentNum = -1;
    public String appendix = "";
    public String openId;
    public String summary = "";
    public NewsEntityTag tag;
    @Nullable
    public List<SubscribeEntity> subInfos;
    /**
     * Cache for getKey; empty until the first call fills it.
     */
    private String key;
    private SubscribeEntity keywordTag;
    /**
     * Null unless the feed had a vote_option_list; when set by a successful fromJson it holds
     * exactly two valid options.
     */
    private ArrayList<VoteOption> voteOptions;
    private ArrayList<String> unlikeList;
    private String packName;
    private String appName;
    private String dUrl;
    private String sUrl;
    private String iUrl;
    private String aUrl;
    /**
     * Values 1 and 2 trigger the install check in fromJson; 0 when the key is absent.
     */
    private int urlType;
    public String videoTime = "";//视屏时间


    //返回第一个type为2的订阅号
    public SubscribeEntity getTypeTwoSubscribe() {
        if (ListUtil.isNotEmpty(subInfos)) {
            for (SubscribeEntity sub : subInfos) {
                if (sub.type == 2) return sub;
            }
        }
        // Reached when subInfos is null, empty or has no entry of type 2.
        return null;
    }

    public String getAUrl() {
        return aUrl;
    }

    public String getIUrl() {
        return iUrl;
    }

    public String getPackName() {
        return packName;
    }

    public String getAppName() {
        return appName;
    }

    public String getDUrl() {
        return dUrl;
    }

    public String getSUrl() {
        return sUrl;
    }

    public int getUrlType() {
        return urlType;
    }

    public SubscribeEntity getKeywordTag() {
        return keywordTag;
    }

    /**
     * An empty or null openLink falls back to link.
     */
    public String getOpenOrLink() {
        if (!TextUtils.isEmpty(openLink)) {
            return openLink;
        } else {
            return link;
        }
    }

    /**
     * The hash is computed once and cached, so changing openLink or link afterwards does not
     * change the key.
     */
    public String getKey() {
        if (TextUtils.isEmpty(key)) {
            key = Md5Util.md5(getOpenOrLink());
        }
        return key;

    }

    /**
     * Uses joinList, so a null or empty imageList gives "".
     */
    public String getImageListText() {
        return NewsEntity.joinList(imageList);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Bundles the cached key, title and chosen link into a SourceInfo; getKeyId reads its long key
     * from this object, so both follow the same getOpenOrLink choice.
     */
    public SourceInfo toNewsKey() {
        return new SourceInfo(getKey(), title, getOpenOrLink());
    }

    public ArrayList<VoteOption> getVoteOptions() {
        return voteOptions;
    }

    public ArrayList<String> getUnlikeList() {
        return unlikeList;
    }

    /**
     * layoutType holds the feed's "type" field; 9 and 11 are the types treated as video.
     */
    public boolean isVideo() {
        return layoutType == 9 ||
                layoutType == 11;
    }

    public long getKeyId() {
        return toNewsKey().getKey();
    }

    /**
     * Joins with ';' and no trailing separator, for example ["a.jpg","b.jpg"] becomes
     * "a.jpg;b.jpg"; a null or empty list gives "". Elements that themselves contain ';' come back
     * split apart from splitList.
     */
    public static String joinList(ArrayList<String> list) {
        StringBuffer sb = new StringBuffer();
        sb.append("");
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (i == 0) {
                    sb.append(list.get(i));
                } else {
                    sb.append(";");
                    sb.append(list.get(i));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Splits a joinList string: null or "" returns null rather than an empty list, and
     * "a.jpg;b.jpg" gives ["a.jpg","b.jpg"]. String.split drops trailing empty pieces, so "a;b;"
     * also gives two entries.
     */
    public static ArrayList<String> splitList(String str) {
        ArrayList<String> list = null;
        if (TextUtils.isEmpty(str)) {
            return list;
        }
        list = new ArrayList<String>();
        String[] imagesList = str.split(";");
        if (imagesList != null && imagesList.length > 0) {
            list = new ArrayList<String>();
            for (int i = 0; i < imagesList.length; i++) {
                list.add(imagesList[i]);
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return "NewsEntity{" +
                "openLink='" + openLink + '\'' +
                ", title='" + title + '\'' +
                ", imageList=" + imageList +
                ", source='" + pubSource + '\'' +
                ", isRead=" + readState +
                ", isTV=" + videoType +
                ", readNum=" + readNum +
                ", commentNum=" + commentNum +
                ", appendix='" + appendix + '\'' +
                ", openId='" + openId + '\'' +
                ", summary='" + summary + '\'' +
                ", tag=" + tag +
                ", subInfos=" + subInfos +
                ", video_time=" + videoTime +
                '}';
    }

    /**
     * img_list, subscribe_list and unlike_list are always written, as empty arrays when absent;
     * the optional app and video strings are written only when non-empty, so a later fromJson
     * reads them back as "". A JSONException stops writing and returns the keys put so far.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("link", link);
            json.put("open_link", openLink);
            json.put("title", title);
            json.put("type", layoutType);
            json.put("read_num", readNum);
            json.put("comment_num", commentNum);
            json.put("account_openid", openId);
            json.put("pub_source", pubSource);
            json.put("pub_time", timestamp);
            JSONArray imgs = new JSONArray();
            if (ListUtil.isNotEmpty(imageList)) {
                for (String s : imageList) {
                    imgs.put(s);
                }
            }
            json.put("img_list", imgs);
            if (tag != null) {
                json.put("tag", tag.toJson());
            }
            json.put("appendix", appendix);
            json.put("video_type", videoType);
            json.put("summary", summary);
            json.put("stream_id", streamId);
            JSONArray subscribes = new JSONArray();
            if (ListUtil.isNotEmpty(subInfos)) {
                for (SubscribeEntity s : subInfos) {
                    subscribes.put(s.toJson());
                }
            }
            json.put("subscribe_list", subscribes);
            if (keywordTag != null)
                json.put("keyword_tag", keywordTag.toJson());
            if (voteOptions != null) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < voteOptions.size(); i++) {
                    // The index form of put keeps each option at the same position it has in
                    // voteOptions.
                    array.put(i, voteOptions.get(i).toJson());
                }
                json.put("vote_option_list", array);
            }
            if (!TextUtils.isEmpty(videoTime))
                json.put("video_time", videoTime);
            if (!TextUtils.isEmpty(packName))
                json.put("packname", packName);
            if (!TextUtils.isEmpty(appName))
                json.put("appname", appName);
            if (!TextUtils.isEmpty(dUrl))
                json.put("durl", dUrl);
            if (!TextUtils.isEmpty(aUrl))
                json.put("aurl", aUrl);
            if (!TextUtils.isEmpty(iUrl))
                json.put("iurl", iUrl);
            if (!TextUtils.isEmpty(sUrl))
                json.put("surl", sUrl);
            // url_type is written whenever it is not negative, including the default 0.
            if (urlType >= 0)
                json.put("url_type", urlType);
            JSONArray unlikeArray = new JSONArray();
            if (ListUtil.isNotEmpty(unlikeList)) {
                for (String s : unlikeList) {
                    unlikeArray.put(s);
                }
            }
            json.put("unlike_list", unlikeArray);
        } catch (JSONException ignored) {
        }
        return json;
    }

    /**
     * Callers must filter out null results. The cheap checks on title, type and link run first, so
     * rejected items return before any list is parsed.
     */
    @Nullable
    public static NewsEntity fromJson(JSONObject jsonObject) throws JSONException {
        NewsEntity entity = new NewsEntity();
        entity.title = jsonObject.optString("title");
        entity.layoutType = jsonObject.optInt("type");
        // isKnownType decides which layout types are accepted; a title of only spaces counts as
        // blank through isBlank.
        if (isBlank(entity.title) || !isKnownType(entity.layoutType)) {
            return null;
        }

        entity.link = jsonObject.optString("link");
        if (TextUtils.isEmpty(entity.link)) {
            return null;
        }
        entity.openLink = jsonObject.optString("open_link");

        // Type 10 requires read_num: a missing key yields the default -1 and the item is dropped.
        // Other types default to 0, which fixReadNum then raises.
        if (entity.layoutType == 10) {
            entity.readNum = jsonObject.optInt("read_num", -1);
            if (entity.readNum == -1) return null;
        } else {
            entity.readNum = jsonObject.optInt("read_num");
        }
        if (jsonObject.has("comment_num")) {
            entity.commentNum = jsonObject.optInt("comment_num");
        }
        entity.openId = jsonObject.optString("account_openid");
        // Runs after readNum is set for every type; a type 10 value reaching here is never -1, so
        // only counts below 3000 change.
        fixReadNum(entity);
        entity.pubSource = jsonObject.optString("pub_source");
        entity.timestamp = jsonObject.optString("pub_time");
        entity.imageList = parseStringList(jsonObject.optJSONArray("img_list"));
        entity.subInfos = parseSubscribeList(jsonObject.optJSONArray("subscribe_list"));
        // The has() guards leave tag and keywordTag null when their keys are missing.
        if (jsonObject.has("tag"))
            entity.tag = NewsEntityTag.fromJson(jsonObject.optJSONObject("tag"));
        if (jsonObject.has("keyword_tag"))
            entity.keywordTag = SubscribeEntity.fromJson(jsonObject.optJSONObject("keyword_tag"));
        entity.appendix = jsonObject.optString("appendix");
        entity.videoType = jsonObject.optInt("video_type");
        entity.summary = jsonObject.optString("summary");
        entity.streamId = jsonObject.optInt("stream_id");
        entity.packName = jsonObject.optString("packname");
        entity.appName = jsonObject.optString("appname");
        entity.dUrl = jsonObject.optString("durl");
        entity.aUrl = jsonObject.optString("aurl");
        entity.iUrl = jsonObject.optString("iurl");
        entity.sUrl = jsonObject.optString("surl");
        entity.urlType = jsonObject.optInt("url_type");
        entity.unlikeList = parseUnlikeList(jsonObject.optJSONArray("unlike_list"));
        // Type 2 is kept only when the package is not installed and appName is non-empty; type 1
        // is kept only when it is installed. For example, urlType 2 whose packname belongs to an
        // installed app returns null.
        if (entity.urlType == 2 || entity.urlType == 1) {
            boolean isInstalled = AppLauncher.isAppInstalled(SogouApplication.getInstance(), entity.getPackName());
            if (entity.urlType == 2 && isInstalled
                    || entity.urlType == 1 && !isInstalled
                    || entity.urlType == 2 && TextUtils.isEmpty(entity.appName)) {
                return null;
            } else {
                // Names longer than 8 characters are cut to their first 7 plus "...", so
                // "ABCDEFGHI" becomes "ABCDEFG..."; an 8-character name is kept. appName comes
                // from optString, which gives "" rather than null for a missing key.
                if (entity.appName.length() > 8) {
                    entity.appName = entity.appName.substring(0, 7) + "...";
                }
            }
        }
        entity.videoTime = jsonObject.optString("video_time");
        JSONArray options = jsonObject.optJSONArray("vote_option_list");
        // Evaluates as (list present and size not 2) or parse failure. A missing list passes and
        // leaves voteOptions null, a list of 3 is rejected before parsing, and a list of 2 must
        // hold two valid options.
        if (options != null && options.length() != 2 || !parseVoteOptions(entity, options)) {
            return null;
        }
        return entity;
    }

    /**
     * Fills voteOptions in array order and returns false at the first invalid or throwing element;
     * fromJson then discards the whole entity. A null array returns true and leaves voteOptions
     * unset.
     */
    private static boolean parseVoteOptions(NewsEntity entity, JSONArray options) {
        if (options != null) {
            entity.voteOptions = new ArrayList<>();
            VoteOption option = null;
            for (int i = 0; i < options.length(); i++) {
                try {
                    option = VoteOption.fromJson(options.optJSONObject(i));
                    if (isInvalidOption(option)) {
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                // option is never null here, since isInvalidOption already rejected null.
                if (option != null) {
                    entity.voteOptions.add(option);
                }
            }
        }
        return true;
    }

    /**
     * -1 is the default VoteOption.fromJson gives for a missing option_votes or option_ratio, so
     * an option lacking either, or lacking a description, is invalid. A non-object array element
     * becomes a null option and is invalid too.
     */
    private static boolean isInvalidOption(VoteOption option) {
        return option == null
                || TextUtils.isEmpty(option.optionDesc)
                || option.ratio == -1
                || option.votes == -1;
    }

    /**
     * Checks only title and type. It skips the link check, the type 10 read_num rule, the install
     * check, vote options, urlType fields and video_time, and trims summary. Malformed JSON
     * returns null because entity is still unset; a later exception returns the entity filled up
     * to that point.
     */
    public static NewsEntity fromString(String s) {
        JSONObject jsonObject = null;
        NewsEntity entity = null;
        try {
            jsonObject = new JSONObject(s);
            entity = new NewsEntity();

            entity.layoutType = jsonObject.optInt("type");
            entity.title = jsonObject.optString("title");
            if (isBlank(entity.title) || !isKnownType(entity.layoutType)) {
                return null;
            }

            entity.link = jsonObject.optString("link");
            entity.openLink = jsonObject.optString("open_link");
            entity.readNum = jsonObject.optInt("read_num");
            if (jsonObject.has("comment_num")) {
                entity.commentNum = jsonObject.optInt("comment_num");
            }
            entity.openId = jsonObject.optString("account_openid");
            fixReadNum(entity);
            entity.pubSource = jsonObject.optString("pub_source");
            entity.timestamp = jsonObject.optString("pub_time");
            entity.imageList = parseStringList(jsonObject.optJSONArray("img_list"));
            entity.subInfos = parseSubscribeList(jsonObject.optJSONArray("subscribe_list"));
            // SubscribeEntity.fromJson returns null for a missing keyword_tag, so no has() guard
            // is needed here.
            entity.keywordTag = SubscribeEntity.fromJson(jsonObject.optJSONObject("keyword_tag"));
            entity.unlikeList = parseUnlikeList(jsonObject.optJSONArray("unlike_list"));
            entity.appendix = jsonObject.optString("appendix");
            entity.videoType = jsonObject.optInt("video_type");
            entity.summary = jsonObject.optString("summary").trim();
            if (jsonObject.has("tag"))
                entity.tag = NewsEntityTag.fromJson(jsonObject.optJSONObject("tag"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }

    private static void fixReadNum(NewsEntity entity) {
        // Replaces any count below 3000 with 3000 plus random times 10000, truncated to int,
        // giving 3000 to 12999. For example, 120 becomes a value in that range while 5000 stays
        // 5000. Because toJson writes the adjusted value, re-parsing that JSON leaves it
        // unchanged.
        if (entity.readNum < 3000) {// read Num ~ 3000-13000
            entity.readNum = (int) (3000 + Math.random() * 10000);
        }
    }

    @NonNull
    private static ArrayList<String> parseStringList(JSONArray jsonArray) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        if (jsonArray != null) {
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                String s = jsonArray.getString(i);
                // Skips only elements whose text is "null" in any letter case; empty strings are
                // kept.
                if (!TextUtils.isEmpty(s) && "null".equalsIgnoreCase(s)) {
                    continue;
                }
                list.add(s);
            }
        }
        return list;
    }

    @NonNull
    private static ArrayList<SubscribeEntity> parseSubscribeList(JSONArray subscribeArray) throws JSONException {
        ArrayList<SubscribeEntity> list = new ArrayList<>();
        if (subscribeArray != null) {
            int length = subscribeArray.length();
            for (int i = 0; i < length; i++) {
                // A non-object element gives null from optJSONObject, which
                // SubscribeEntity.fromJson turns into null, so it is skipped.
                SubscribeEntity subscribeInfo = SubscribeEntity.fromJson(subscribeArray.optJSONObject(i));
                if (subscribeInfo != null) list.add(subscribeInfo);
            }
        }
        return list;
    }

    @NonNull
    private static ArrayList<String> parseUnlikeList(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        if (array != null) {
            int length = array.length();
            String s;
            for (int i = 0; i < length; i++) {
                // optString turns numbers and other values into text; empty results are dropped.
                s = array.optString(i);
                if (!TextUtils.isEmpty(s)) {
                    list.add(s);
                }
            }
        }
        return list;
    }

    @NonNull
    private static boolean isBlank(String title) {
        return TextUtils.isEmpty(title) || TextUtils.isEmpty(title.trim());
    }

    /**
     * Compares display fields and readState only; link, key, timestamp, streamId, vote options,
     * app fields and videoTime are ignored. subInfos compares through SubscribeEntity.equals,
     * which checks only type and id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof NewsEntity) {
            NewsEntity entity = (NewsEntity) o;
            return this.readState == entity.readState
                    && this.videoType == entity.videoType
                    && this.readNum == entity.readNum
                    && this.commentNum == entity.commentNum
                    && (this.openLink != null ? this.openLink.equals(entity.openLink) : entity.openLink == null)
                    && (this.title != null ? this.title.equals(entity.title) : entity.title == null)
                    && (this.imageList != null ? this.imageList.equals(entity.imageList) : entity.imageList == null)
                    && (this.pubSource != null ? this.pubSource.equals(entity.pubSource) : entity.pubSource == null)
                    && (this.appendix != null ? this.appendix.equals(entity.appendix) : entity.appendix == null)
                    && (this.openId != null ? this.openId.equals(entity.openId) : entity.openId == null)
                    && (this.summary != null ? this.summary.equals(entity.summary) : entity.summary == null)
                    && (this.tag != null ? this.tag.equals(entity.tag) : entity.tag == null)
                    && (this.subInfos != null ? this.subInfos.equals(entity.subInfos) : entity.subInfos == null);
        } else {
            return false;
        }
    }

    /**
     * Combines exactly the fields equals compares, so equal entities give equal hashes.
     */
    @Override
    public int hashCode() {
        int result = openLink != null ? openLink.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (imageList != null ? imageList.hashCode() : 0);
        result = 31 * result + (pubSource != null ? pubSource.hashCode() : 0);
        result = 31 * result + readState;
        result = 31 * result + videoType;
        result = 31 * result + readNum;
        result = 31 * result + commentNum;
        result = 31 * result + (appendix != null ? appendix.hashCode() : 0);
        result = 31 * result + (openId != null ? openId.hashCode() : 0);
        result = 31 * result + (summary != null ? summary.hashCode() : 0);
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        result = 31 * result + (subInfos != null ? subInfos.hashCode() : 0);
        return result;
    }
}

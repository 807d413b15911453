/*
 * A plain comment record with fixed id, time, text and author fields, and with a mutable like
 * count, liked flag and topic id. parse fills it from a comment JSON object, and getLikeNumStr
 * turns the like count into display text.
 */
package com.evrovan.weixintopic.read.entity;

import android.support.annotation.Nullable;

import org.json.JSONObject;

public class CommentRecord {

    public final long pubTime;
    public final long id;
    public final String imgUrl;
    public final String content;
    public final String nickname;

    public int likeCount;
    public boolean liked;
    
    public long topicId;

    /**
     * likeCount and liked stay at 0 and false.
     */
    public CommentRecord(long id, long pubTime, String content, String nickname, String imgUrl, long topicId) {
        this.id = id;
        this.pubTime = pubTime;
        this.content = content;
        this.nickname = nickname;
        this.imgUrl = imgUrl;
        this.topicId = topicId;
    }

    /**
     * topicId stays 0 with this constructor.
     */
    public CommentRecord(long id, long pubTime, String content, String nickname, String imgUrl, int likeCount, boolean liked) {
        this.id = id;
        this.pubTime = pubTime;
        this.content = content;
        this.nickname = nickname;
        this.imgUrl = imgUrl;
        this.likeCount = likeCount;
        this.liked = liked;
    }

    public CommentRecord(long id, long pubTime, String content, String nickname, String imgUrl, int likeCount, boolean liked, long topicId) {
        this.id = id;
        this.pubTime = pubTime;
        this.content = content;
        this.nickname = nickname;
        this.imgUrl = imgUrl;
        this.likeCount = likeCount;
        this.liked = liked;
        this.topicId = topicId;
    }

    @Nullable
    public static CommentRecord parse(@Nullable JSONObject object) {
        if (object == null) {
            return null;
        }

        long id, pubTime;

        id = object.optLong("id");
        pubTime = object.optLong("pub_time");
        String content = object.optString("content");

        JSONObject userObject = object.optJSONObject("author_info");
        String nickname = null;
        String imgUrl = null;
        if (userObject != null) {
            nickname = userObject.optString("nickname");
            imgUrl = userObject.optString("img_url");
        }

        int likeCount = object.optInt("support_count");
        boolean liked = object.optBoolean("is_support");

        return new CommentRecord(id, pubTime, content, nickname, imgUrl, likeCount, liked);
    }

    public String getLikeNumStr() {
        if (likeCount <= 0) {
            return "";
        }
        String s = "";
        if (likeCount < 10000) {
            s = likeCount + "";
        } else {
            // From 10000 up, the count is divided by ten thousand and printed with one decimal and
            // a "w" suffix, so 25000 gives "2.5w". Zero or negative counts give an empty string.
            s += String.format("%.1f", likeCount / 10000f) + "w";
        }
        return s;
    }

}

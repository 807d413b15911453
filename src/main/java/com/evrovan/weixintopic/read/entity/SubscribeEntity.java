/*
 * Holds one subscription account as read from JSON and writes it back. fromJson fills every field
 * with opt defaults, so only a null object yields null. toJson writes every field except
 * is_subscribed. equals and hashCode use only type and id, which decides how NewsEntity and
 * RecommendEntity lists compare.
 */
package com.evrovan.weixintopic.read.entity;

import android.support.annotation.Nullable;

import com.taltevel.common.json.JsonConvertible;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装公众号的类
 */
public class SubscribeEntity implements JsonConvertible, Serializable {

    public final String id;

    public final String name;

    public final int type;

    public final int source;

    public final String h5Link;

    public final long subscribeNum;

    /**
     * Read from "dotnotify" and only written back by toJson; no getter exposes it.
     */
    private final int dotNotify;

    public final String updateTime;

    public final String appendix;

    /**
     * 1 means subscribed, as read by isSubscribedFlag; 0 when the key is absent.
     */
    private final int isSubscribed;

    @Nullable
    public final TagEntity tag;

    public SubscribeEntity(String id, String name, int type, int source, String h5Link,
                           long subscribeNum, int dotNotify, String updateTime, String appendix, int isSubscribed, TagEntity tag) {
        this.id = id;
        this.name = name;
        this.source = source;
        this.type = type;
        this.h5Link = h5Link;
        this.subscribeNum = subscribeNum;
        this.dotNotify = dotNotify;
        this.updateTime = updateTime;
        this.appendix = appendix;
        this.isSubscribed = isSubscribed;
        this.tag = tag;
    }

    /**
     * Missing string keys become "", missing numbers 0, and a missing or non-object tag leaves tag
     * null.
     */
    @Nullable
    public static SubscribeEntity fromJson(@Nullable JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        String id = jsonObject.optString("id");
        String name = jsonObject.optString("name");
        String h5Link = jsonObject.optString("h5_link");

        int source = jsonObject.optInt("source");
        int type = jsonObject.optInt("type");
        long subscribeNum = jsonObject.optLong("subscribe_num");
        int dotnotify = jsonObject.optInt("dotnotify");

        String updatetime = jsonObject.optString("updatetime");
        String appendix = jsonObject.optString("appendix");

        TagEntity tag = TagEntity.fromJson(jsonObject.optJSONObject("tag"));
        int is_subscribed = jsonObject.optInt("is_subscribed");

        return new SubscribeEntity(id, name, type, source, h5Link, subscribeNum, dotnotify, updatetime, appendix, is_subscribed, tag);
    }

    /**
     * is_subscribed is not written, so parsing this output gives isSubscribedFlag false. A
     * JSONException stops writing and returns the keys put so far.
     */
    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("name", name);
            object.put("h5_link", h5Link);
            object.put("source", source);
            object.put("type", type);
            object.put("subscribe_num", subscribeNum);
            object.put("dotnotify", dotNotify);
            object.put("updatetime", updateTime);
            object.put("appendix", appendix);
            if (tag != null) {
                object.put("tag", tag.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * True only when a tag is present and its tagId is "1".
     */
    public boolean isTagValid() {
        return tag != null && tag.isHighlighted();
    }

    public boolean isSubscribedFlag() {
        return isSubscribed == 1;
    }

    /**
     * Returns "" when there is no tag.
     */
    public String getTagIcon() {
        return tag != null ? tag.getIcon() : "";
    }

    /**
     * Two accounts are equal when type and id match, whatever their name, counts or tag; id must
     * be non-null for this to run.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof SubscribeEntity) {
            SubscribeEntity entity = (SubscribeEntity) o;
            return this.type == entity.type && id.equals(entity.id);
        } else {
            return false;
        }
    }

    /**
     * Matches equals by hashing only id and type.
     */
    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + type;
        return result;
    }
}

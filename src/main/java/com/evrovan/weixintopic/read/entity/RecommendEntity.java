/*
 * Models a feed item that recommends a list of subscription accounts and converts it to and from
 * JSON. fromJson reads link, title, stream id, publish time and type plus
 * recommend_subscribe_list, and toJson writes the same keys back. The list is never null after
 * construction, which lets equals and hashCode use it directly.
 */
package com.evrovan.weixintopic.read.entity;

import android.support.annotation.NonNull;

import com.taltevel.common.util.ListUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装推荐公众号列表的类
 */
public class RecommendEntity extends FeedItem {

    public final String title;
    @NonNull
    public final List<SubscribeEntity> recommendSubscribes;

    /**
     * A null list becomes an empty one so recommendSubscribes needs no null checks; a non-null
     * list is stored as passed, not copied.
     */
    public RecommendEntity(String url, String title, List<SubscribeEntity> list, int streamId, String timeStamp, int layoutType) {
        this.link = url;
        this.title = title;
        if (list == null)
            this.recommendSubscribes = new ArrayList<>(0);
        else
            this.recommendSubscribes = list;
        this.streamId = streamId;
        this.timestamp = timeStamp;
        this.layoutType = layoutType;
    }

    /**
     * Never returns null: missing strings become "" and missing numbers 0 through the opt getters.
     * Entries that are not objects, or that SubscribeEntity.fromJson rejects, are skipped.
     * jsonObject itself must be non-null.
     */
    public static RecommendEntity fromJson(JSONObject jsonObject) {
        String url = jsonObject.optString("link");
        String title = jsonObject.optString("title");
        List<SubscribeEntity> list = new ArrayList<>();
        JSONArray array = jsonObject.optJSONArray("recommend_subscribe_list");
        if (array != null) {
            int length = array.length();
            SubscribeEntity subscribeEntity;
            for (int i = 0; i < length; i++) {
                subscribeEntity = SubscribeEntity.fromJson(array.optJSONObject(i));
                if (subscribeEntity != null) list.add(subscribeEntity);
            }
        }
        int streamId = jsonObject.optInt("stream_id");
        String timeStamp = jsonObject.optString("pub_time");
        int layoutType = jsonObject.optInt("type");
        return new RecommendEntity(url, title, list, streamId, timeStamp, layoutType);
    }

    /**
     * A JSONException is printed and the object is returned with the keys put so far.
     */
    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        JSONArray array = new JSONArray();
        if (ListUtil.isNotEmpty(recommendSubscribes)) {
            int size = recommendSubscribes.size();
            for (int i = 0; i < size; i++) {
                array.put(recommendSubscribes.get(i).toJson());
            }
        }
        try {
            jsonObject.put("link", link);
            jsonObject.put("title", title);
            jsonObject.put("recommend_subscribe_list", array);
            jsonObject.put("stream_id", streamId);
            jsonObject.put("pub_time", timestamp);
            jsonObject.put("type", layoutType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Only the subscription list and title count; link, streamId, timestamp and layoutType are
     * ignored. List order matters, and entries compare by SubscribeEntity type and id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RecommendEntity)) return false;
        RecommendEntity entity = (RecommendEntity) o;
        if (!recommendSubscribes.equals(entity.recommendSubscribes)) {
            return false;
        } else if (title != null) {
            return title.equals(entity.title);
        } else {
            return entity.title == null;
        }
    }

    /**
     * Hashes the same two fields equals compares.
     */
    @Override
    public int hashCode() {
        int result = recommendSubscribes.hashCode();
        result = 31 * result + (title != null ? title.hashCode() : 0);
        return result;
    }
}

/*
 * A small label attached to a subscription account, read from the JSON keys tag_id and icon and
 * written back under the same keys. A tag counts as highlighted only when tag_id is "1", and
 * equals and hashCode compare both fields.
 */
package com.evrovan.weixintopic.read.entity;

import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装公众号小标签的类
 */
public class TagEntity implements Serializable {
    public final String tagId;
    public final String icon;

    @VisibleForTesting
    public TagEntity(String tagId, String icon) {
        this.tagId = tagId;
        this.icon = icon;
    }

    /**
     * Null input returns null; missing keys become "".
     */
    public static TagEntity fromJson(@Nullable JSONObject object) {
        if (object == null) return null;
        String tagId = object.optString("tag_id");
        String icon = object.optString("icon");
        return new TagEntity(tagId, icon);
    }

    /**
     * Exact string match, so "01" or " 1" is not highlighted.
     */
    public boolean isHighlighted() {
        return "1".equals(tagId);
    }

    public String getIcon() {
        return icon;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tag_id", tagId);
            jsonObject.put("icon", icon);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Requires the exact same class, so an instance of a subclass is never equal to a TagEntity;
     * null fields compare equal only to null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TagEntity tagEntity = (TagEntity) o;
        if (tagId != null ? !tagId.equals(tagEntity.tagId) : tagEntity.tagId != null) return false;
        if (icon != null) {
            return icon.equals(tagEntity.icon);
        } else {
            return tagEntity.icon == null;
        }
    }

    @Override
    public int hashCode() {
        int result = tagId != null ? tagId.hashCode() : 0;
        result = 31 * result + (icon != null ? icon.hashCode() : 0);
        return result;
    }
}

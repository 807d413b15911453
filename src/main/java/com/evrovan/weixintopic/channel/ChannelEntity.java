/*
 * Holds one news channel: its id pair, display name, selected, editable and new flags, an H5 link
 * and two JSON-derived extras. Entities come from server JSON through ChannelEntityParser, from
 * database rows through the int-flag constructor, or from the createRecommend and createMedia
 * factories. The full constructor parses h5_entrance into a string map and external_entrance into
 * a ChannelHeader, so both are fixed at construction. Identity is the pair of channelId and subId,
 * used by getKey and isSameChannel, while the special-channel checks look only at channelId.
 */
package com.evrovan.weixintopic.channel;

import android.text.TextUtils;

import com.evrovan.base.UrlUtils;
import com.taltevel.common.bean.JsonBean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelEntity implements JsonBean, Serializable {

    public static final ChannelEntityParser parser = new ChannelEntityParser();

    private int channelId = -1;
    private int subId = -1;
    private String name;
    private boolean selected;
    private boolean editable;
    private boolean isNew;
    private boolean flagged;
    private String h5Link;
    private ChannelHeader header = null;

    private String externalEntrance;//频道顶部配置，微信渠道使用
    private String h5Entrance;//h5入口
    /**
     * Flat view of h5_entrance: each top-level key is mapped to its value as a string. It is null
     * when the entrance is empty or is not a JSON object.
     */
    private HashMap<String,String>h5Params;

    private boolean showDot = false;

    private int showTips = -1;

    /**
     * Stored in and read back from the isShowTips column of ChannelTable; it stays -1 until set.
     */
    private int dotNotify = -1;

    public HashMap<String, String> getH5Params() {
        return h5Params;
    }

    public String getH5Entrance() {
        return h5Entrance;
    }

    public ChannelEntity(int channelId, int subId, String name, int selected, int editable, int isNew, String h5_link, int dotnotify, String external_entrance, String h5_entrance) {
        // Turns database integer flags into booleans: only 1 counts as true, so 0, -1 or any other
        // value gives false.
        this(channelId, subId, name, selected == 1, editable == 1, isNew == 1, h5_link, dotnotify, external_entrance, h5_entrance);
    }

    public ChannelEntity(int channelId, int subId) {
        this.channelId = channelId;
        this.subId = subId;
    }

    public ChannelEntity(int channelId, int subId, String name) {
        this.channelId = channelId;
        this.subId = subId;
        this.name = name;
    }

    public ChannelEntity(int channelId, int subId, String name, boolean selected, boolean editable, boolean isnew, String h5_link, int dotnotify, String external_entrance, String h5_entrance) {
        this.channelId = channelId;
        this.subId = subId;
        this.name = name;
        this.selected = selected;
        this.editable = editable;
        this.isNew = isnew;
        this.h5Link = h5_link;
        this.dotNotify = dotnotify;
        this.externalEntrance = external_entrance;
        this.h5Entrance = h5_entrance;
        h5Params=parseH5Params(h5_entrance);

        // header is null when external_entrance is null or empty; hasHeader also requires the
        // header to hold a valid item count.
        header = ChannelHeader.fromJson(external_entrance);
    }

    /**
     * Example: channelId 2 and subId 5 give "2_5".
     */
    public String getKey() {
        return channelId + "_" + subId;
    }

    @Override
    public JSONObject toJsonObject() {
        return null;
    }

    public JSONObject toJson() {

        // Writes only id, name and subid; any exception makes the method return null instead of a
        // partial object.
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("id", channelId);
            json.put("name", name);
            json.put("subid", subId);

        } catch (Exception e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    @Override
    public String toString() {
        return "ChannelEntity [id=" + channelId + ",subid=" + subId + ",name=" + name + ", selected="
                + selected + ", editable=" + editable + ", h5_link=" + h5Link + ", dotnotify=" + dotNotify + "]";
    }

    public static ChannelEntity createRecommend() {
        return new ChannelEntity(1, -1, "推荐");
    }

    public static ChannelEntity createMedia() {
        return new ChannelEntity(3, -1);
    }

    public boolean isRecommend() {
        return channelId == 1;
    }

    public boolean isSpecial() {
        return channelId == 101;
    }

    public boolean hasH5Link() {
        return !TextUtils.isEmpty(h5Link) && UrlUtils.isValidUrl(h5Link);
    }

    public boolean isMedia() {
        return channelId == 3;
    }

    public boolean isLocalChannel() {
        return channelId == 2;
    }

    /**
     * Only the local channel (id 2) with a positive subId counts, so a subId of 0 or -1 gives
     * false.
     */
    public boolean hasSubChannel() {
        return channelId == 2 && subId > 0;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getChannelId() {
        return channelId;
    }

    public int getSubId() {
        return subId;
    }

    public void setSubId(int subId) {
        this.subId = subId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean getIsNew() {
        return isNew;
    }

    public String getH5Link() {
        return h5Link;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean _flagged) {
        flagged = _flagged;
    }

    public boolean isShowDot() {
        return showDot;
    }

    public void setShowDot(boolean showDot) {
        this.showDot = showDot;
    }

    public void setShowTips(int showTips) {
        this.showTips = showTips;
    }

    public int getDotNotify() {
        return dotNotify;
    }

    public void setDotNotify(int dotNotify) {
        this.dotNotify = dotNotify;
    }

    public String getExternalEntrance() {
        return externalEntrance;
    }

    public ChannelHeader getHeader() {
        return header;
    }

    public boolean hasHeader() {
        return (header != null) && (header.isValid());
    }

    private HashMap<String, String> parseH5Params(String entrance) {
        HashMap<String, String> result = null;
        if (!TextUtils.isEmpty(entrance)) {
            try {
                // A string that is not a JSON object throws before the map is created, so the
                // result stays null. Example: {"city":"bj","n":3} gives city mapped to "bj" and n
                // mapped to "3", since optString turns any value into text.
                JSONObject json = new JSONObject(entrance);
                result = new HashMap<String, String>();
                for (Iterator iterator = json.keys(); iterator.hasNext(); ) {
                    String key = (String) iterator.next();
                    result.put(key, json.optString(key));

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static class ChannelEntityParser {

        public ChannelEntity parse(JSONObject json) {

            // optInt and optString return 0 and "" for missing keys. So a missing id or subid
            // becomes 0, not the -1 field default, and a missing dotnotify becomes 0.
            int channelId = json.optInt("id");
            int subId = json.optInt("subid");
            String name = json.optString("name");
            boolean selected = json.optInt("selected") == 1;
            boolean editable = json.optInt("editable") == 1;
            String h5Link = json.optString("h5_link");
            boolean isNew = json.optInt("is_new") == 1;
            int dotnotify = json.optInt("dotnotify");

            String h5Entrance = json.optString("h5_entrance");
            String external = "";
            // The array is kept as its JSON text so ChannelHeader can parse it later. If the key
            // holds something other than an array, optJSONArray returns null and the toString call
            // throws. That exception is swallowed, leaving external empty and the header null.
            if (json.has("external_entrance")) {
                try {
                    external = json.optJSONArray("external_entrance").toString();
                } catch (Exception e) {
                }
            }
            return new ChannelEntity(channelId, subId, name, selected, editable, isNew, h5Link, dotnotify, external, h5Entrance);
        }
    }


    public boolean isSameChannel(ChannelEntity channel) {
        // Compares both ids only; name and flags are ignored, and null never matches.
        return channel != null && channel.getChannelId() == getChannelId() && channel.getSubId() == getSubId();
    }
}

/*
 * A label tag for a news item (text, color, image URL and numeric id) with JSON conversion and
 * value equality. toJson writes only the non-empty string fields plus id, and fromJson reads back
 * whichever keys are present, leaving the rest at their defaults. equals and hashCode compare the
 * same four fields, so tags behave consistently as keys in hash-based collections.
 */
package com.evrovan.weixintopic.read.entity;

import android.text.TextUtils;

import com.evrovan.base.GsonBean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsEntityTag implements GsonBean, Serializable {

    public static final int TAG_INTEREST = 7;
    public static final int TAG_TUIGUANG = 6;
    /**
     * JSON key names shared by toJson and fromJson, so changing one changes both formats.
     */
    private static final String TEXT = "text";
    private static final String COLOR = "color";
    private static final String IMAGE = "img";
    private static final String ID = "id";
    private static final long serialVersionUID = -3288683232845325886L;
    private String text = "";
    private String color = "";
    private String imageUrl = "";
    private int id;
    /**
     * All string fields default to empty and id to 0.
     */
    public NewsEntityTag() {

    }

    public NewsEntityTag(String text, String color) {

        this.text = text;
        this.color = color;
    }

    public NewsEntityTag(String text, String color, String imgurl) {

        this.text = text;
        this.color = color;
        this.imageUrl = imgurl;
    }

    public NewsEntityTag(String text, String colorStr, String imageUrl, int id) {
        this.text = text;
        this.color = colorStr;
        this.imageUrl = imageUrl;
        this.id = id;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }


    public JSONObject toJson() {

        JSONObject jsonObject = new JSONObject();
        try {
            // TextUtils.isEmpty is true for null as well as "", so a null field is left out just
            // like an empty one; id is written even when it is 0.
            if (!TextUtils.isEmpty(text))
                jsonObject.put(TEXT, text);
            if (!TextUtils.isEmpty(color))
                jsonObject.put(COLOR, color);
            if (!TextUtils.isEmpty(imageUrl))
                jsonObject.put(IMAGE, imageUrl);
            jsonObject.put(ID, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;

    }


    public static NewsEntityTag fromJson(JSONObject obj) {
        NewsEntityTag newsEntitytag = null;
        try {
            // A null or key-less object yields null instead of a blank tag.
            if (obj != null && obj.length() > 0) {
                newsEntitytag = new NewsEntityTag();
                // The has checks let only present keys overwrite the empty defaults, so after a
                // round trip through toJson a null or empty field comes back as "".
                if(obj.has(TEXT)){
                    newsEntitytag.text = obj.optString(TEXT);
                }
                if(obj.has(COLOR)){
                    newsEntitytag.color = obj.optString(COLOR);
                }
                if(obj.has(IMAGE)){
                    newsEntitytag.imageUrl = obj.optString(IMAGE);
                }
                if(obj.has(ID)){
                    newsEntitytag.id = obj.optInt(ID);
                }
            }
        } catch (Exception e) {
            // Any failure while reading drops the whole tag and returns null.
            e.printStackTrace();
            newsEntitytag = null;
        }
        return newsEntitytag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NewsEntityTag)) return false;

        NewsEntityTag tag = (NewsEntityTag) o;

        if (id != tag.id) return false;
        // The null-safe comparisons let two tags with null in the same field compare equal.
        if (text != null ? !text.equals(tag.text) : tag.text != null) return false;
        if (color != null ? !color.equals(tag.color) : tag.color != null) return false;
        return !(imageUrl != null ? !imageUrl.equals(tag.imageUrl) : tag.imageUrl != null);
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals by the usual multiply-by-31 scheme, with 0 for a null
        // field, so equal tags get equal hashes.
        int result = text != null ? text.hashCode() : 0;
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
        result = 31 * result + id;
        return result;
    }
}

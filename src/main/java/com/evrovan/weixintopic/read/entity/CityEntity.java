/*
 * Holds a city record (numeric id, province, city, optional pinyin) and moves it to and from JSON.
 * toJson writes the flat keys id, prov, city and cityPY, and the nested Parser reads either that
 * same flat shape or an object whose fields sit under a location key.
 */
package com.evrovan.weixintopic.read.entity;

import com.taltevel.common.json.JsonConvertible;

import java.io.Serializable;

import org.json.JSONObject;

public class CityEntity implements JsonConvertible, Serializable {
    /**
     * One shared parser instance serves all callers, since parse keeps no fields.
     */
    public static final Parser PARSER = new Parser();
    private int id;
    private String province;   //省
    private String city;       //市
    private String pinyin;     //拼音

    /**
     * Pinyin stays null here, and toJson's put of a null value leaves the cityPY key out of the
     * result.
     */
    public CityEntity(int id, String province, String city) {
        this(id, province, city, null);
    }

    public CityEntity(int id, String province, String city, String pinyin) {
        this.id = id;
        this.province = province;
        this.city = city;
        this.pinyin = pinyin;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("prov", province);
            json.put("city", city);
            json.put("cityPY", pinyin);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public String toString() {
        return "CityEntity [id=" + id + ",province=" + province + ",city=" + city + "]";
    }

    public int getId() {
        return id;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getPinyin() {
        return pinyin;
    }

    public static class Parser {
        public CityEntity parse(JSONObject json) {
            if (json == null) {
                return null;
            }
            int id;
            String prov;
            String city;
            String pinyin = "";
            // The location wrapper carries no pinyin, so pinyin keeps its empty-string default on
            // this path, while the flat path reads cityPY. Missing keys become 0 or "" through
            // optInt and optString.
            if (json.has("location")) {
                JSONObject locJson = json.optJSONObject("location");
                id = locJson.optInt("id");
                prov = locJson.optString("prov");
                city = locJson.optString("city");
            } else {
                id = json.optInt("id");
                prov = json.optString("prov");
                city = json.optString("city");
                pinyin = json.optString("cityPY");
            }

            return new CityEntity(id, prov, city, pinyin);
        }
    }
}

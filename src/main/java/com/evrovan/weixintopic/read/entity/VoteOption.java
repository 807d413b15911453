/*
 * One choice in an article's vote, read from and written to JSON under option_id, option_desc,
 * option_votes and option_ratio. Missing counts become -1, the value NewsEntity uses to reject the
 * option. The fields are package-private so NewsEntity can check them directly.
 */
package com.evrovan.weixintopic.read.entity;

import android.support.annotation.Nullable;

import com.taltevel.common.json.JsonConvertible;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VoteOption implements JsonConvertible, Serializable {
    String optionId;
    String optionDesc;
    int votes;
    float ratio;

    /**
     * Null input gives null; option_ratio is read as a double and narrowed to float.
     */
    @Nullable
    public static VoteOption fromJson(JSONObject jsonObject) {
        VoteOption option = null;
        if (jsonObject != null) {
            option = new VoteOption();
            option.optionId = jsonObject.optString("option_id");
            option.optionDesc = jsonObject.optString("option_desc");
            option.votes = jsonObject.optInt("option_votes", -1);
            option.ratio = (float) jsonObject.optDouble("option_ratio", -1);
        }
        return option;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("option_id", optionId);
            json.put("option_desc", optionDesc);
            json.put("option_votes", votes);
            json.put("option_ratio", ratio);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public String getOptionId() {
        return optionId;
    }

    public String getOptionDesc() {
        return optionDesc;
    }

    public float getRatio() {
        return ratio;
    }
}

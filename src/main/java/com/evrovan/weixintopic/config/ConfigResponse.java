/*
 * Wraps the remote config JSON and its status. On apply() it spreads the "result" object to local
 * storage: auxiliary modules and their signature go into preferences and video channels into
 * ChannelDao, then share and activity config go to their loaders. Nothing is applied unless status
 * is exactly 1.
 */
package com.evrovan.weixintopic.config;

import android.text.TextUtils;

import com.evrovan.app.SogouApplication;
import com.evrovan.app.SogouPreferences;
import com.evrovan.base.ActivityConfigLoader;
import com.evrovan.share.ShareConfigLoader;
import com.evrovan.weixintopic.WeixinTopicUtils;
import com.evrovan.weixintopic.channel.ChannelDao;
import com.evrovan.weixintopic.channel.ChannelEntity;
import com.taltevel.common.util.ListUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigResponse {

    /**
     * Stays -1 when the status field is missing or not an int, which makes isSuccess false.
     */
    private int status = -1;
    private JSONObject json;

    public static ConfigResponse parse(JSONObject json) {
        ConfigResponse response = new ConfigResponse();
        response.json = json;

        try {
            response.status = json.getInt("status");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    public void apply() {
        if (! isSuccess()) {
            return;
        }

        try {
            // A missing result object throws here and skips all four steps. The first two steps
            // catch their own errors, so a failure in either does not stop the rest.
            JSONObject jsonResult = json.getJSONObject("result");
            applyAuxiliaryModules(jsonResult);
            applyVideoChannel(jsonResult);
            ShareConfigLoader.loadShareConfig(jsonResult);
            ActivityConfigLoader.loadActivityConfig(SogouApplication.getInstance(), jsonResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyVideoChannel(JSONObject json) {

        try {
            JSONObject jsonObject = json.optJSONObject("video_channel");
            // Channels are saved only when code is "ok" and parsing yields at least one entity;
            // otherwise the stored channels stay as they are.
            if (jsonObject != null && "ok".equals(jsonObject.getString("code"))) {
                JSONArray jsonArray = jsonObject.optJSONArray("result");
                ArrayList<ChannelEntity> entityList = WeixinTopicUtils.parseChannels(jsonArray);

                if (!ListUtil.isEmpty(entityList)) {
                    ChannelDao.saveChannels(entityList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyAuxiliaryModules(JSONObject json) {
        try {
            JSONObject jsonObject = json.optJSONObject("auxiliary_modules");
            if (jsonObject != null && "ok".equals(jsonObject.getString("code"))) {
                String result = jsonObject.optString("result");
                if (!TextUtils.isEmpty(result)) {
                    // The raw result string is stored as it is. Its signature comes from the same
                    // auxiliary_modules object and is saved only together with it.
                    SogouPreferences.getInstance().setString("weixin_feed_auxiliary_modules", result);
                    saveSignature(json, "auxiliary_modules", "CONFIGS_AUXILIARY_MODULES");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveSignature(JSONObject json, String field, String key) {
        // Called only after the field was seen as a non-null object with code ok. A missing or
        // empty sig leaves the stored signature unchanged.
        JSONObject result = json.optJSONObject(field);
        if ("ok".equals(result.optString("code"))) {
            String signature = result.optString("sig");
            if (!TextUtils.isEmpty(signature)) {
                SogouPreferences.getInstance().setString(key, signature);
            }
        }
    }

    public boolean isSuccess() {
        return status == 1;
    }
}

/*
 * Applies the "activities" part of a config response. It returns at once if the key is absent and
 * throws JSONException if the value is not an object. It saves the "result" array, broadcasts the
 * activity-refresh action and stores a non-empty "sig" in preferences, but only when the status
 * check passes and that array exists.
 */
package com.evrovan.base;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evrovan.app.SogouPreferences;
import com.evrovan.base.db.HotActivityDao;
import com.evrovan.ttnews.profile.ProfileFragment;
import com.evrovan.weixintopic.WeixinTopicUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityConfigLoader {

    /**
     * 导入活动配置项
     * @throws JSONException
     */
    public static void loadActivityConfig(Context context, JSONObject result) throws JSONException {
        if (!result.has("activities")) {
            return;
        }
        JSONObject activityObject = result.getJSONObject("activities");
        if (WeixinTopicUtils.isCodeOk(activityObject)) {
            JSONArray activities = null;
            activities = activityObject.optJSONArray("result");
            if (activities != null) {
                HotActivityDao.saveActivities(activities);
                context.sendBroadcast(new Intent(ProfileFragment.BROAD_CAST_REFRESH_ACTIVITY_ACITION));

                // save signature
                String sig = activityObject.optString("sig");
                // optString gives an empty string for a missing sig, so the previously stored
                // signature stays in place.
                if (!TextUtils.isEmpty(sig)){
                    SogouPreferences.getInstance().setString(
                            "CONFIGS_ACTIVITYS", sig);
                }
            }
        }

    }
}

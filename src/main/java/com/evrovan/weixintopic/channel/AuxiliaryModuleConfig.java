/*
 * Decides whether a feed module type string belongs to one of four auxiliary groups (comment,
 * related article, related tag, share). It does this by prefix matching against lists read from a
 * JSON object stored in preferences under weixin_feed_auxiliary_modules. One shared instance from
 * getInstance holds the lists. Each public check reloads all four lists whenever its own list is
 * empty or null, then hands that list to matchesPrefix, so nothing is parsed until a check first
 * needs it.
 */
package com.evrovan.weixintopic.channel;

import android.text.TextUtils;

import com.evrovan.app.SogouPreferences;
import com.evrovan.log.JsonUtils;
import com.taltevel.common.util.ListUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
微信辅助模块配置
*/
public class AuxiliaryModuleConfig {
    // 从本地配置读取的辅助 module 配置
    private List<String> commentModules;
    private List<String> relateArticleModules;
    private List<String> relateTagModules;
    private List<String> shareModules;

    /**
     * Created on the first getInstance call and then reused by every later caller.
     */
    private static AuxiliaryModuleConfig instance;

    public static AuxiliaryModuleConfig getInstance() {

        if (instance == null) {
            instance = new AuxiliaryModuleConfig();
        }
        return instance;
    }

    private AuxiliaryModuleConfig() {
    }

    private void loadConfig() {
        SogouPreferences sp = SogouPreferences.getInstance();
        // A missing or empty value leaves every list as it was, so the checks keep returning false
        // and try loading again on each call.
        String json = sp.getString("weixin_feed_auxiliary_modules", null);
        if (!TextUtils.isEmpty(json)) {
            // 解析
            JsonUtils.ItemParser<String> parser = new JsonUtils.ItemParser<String>() {
                @Override
                public String parseItem(JSONArray array, int index) {
                    return array.optString(index);
                }
            };

            try {
                // If the stored string is not a JSON object, the exception is printed and none of
                // the four lists is assigned.
                final JSONObject root = new JSONObject(json);

                commentModules = JsonUtils.parseList(root.optJSONArray("comment"), parser);
                relateArticleModules = JsonUtils.parseList(root.optJSONArray("relate_article"), parser);
                relateTagModules = JsonUtils.parseList(root.optJSONArray("relate_tag"), parser);
                shareModules = JsonUtils.parseList(root.optJSONArray("share"), parser);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when type starts with any configured entry. An empty or null type is always false.
     * Callers parse the stored config again first when their list is empty or null.
     */
    private boolean matchesPrefix(String type, List<String> modules) {

        if (TextUtils.isEmpty(type)) {
            return false;
        }

        if (ListUtil.isNotEmpty(modules)) {
            for (String s : modules) {
                // Example: with modules ["relate_"], the type "relate_article" matches. An empty
                // string entry in the config matches every non-empty type because startsWith("")
                // is true.
                if (type.startsWith(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isRelateArticle(String type) {
        if (ListUtil.isEmpty(relateArticleModules)) {
            loadConfig();
        }
        return matchesPrefix(type, relateArticleModules);
    }

    public boolean isRelateTag(String type) {
        if (ListUtil.isEmpty(relateTagModules)) {
            loadConfig();
        }
        return matchesPrefix(type, relateTagModules);
    }

    public boolean isShare(String type) {
        if (ListUtil.isEmpty(shareModules)) {
            loadConfig();
        }
        return matchesPrefix(type, shareModules);
    }

    public boolean isComment(String type) {
        if (ListUtil.isEmpty(commentModules)) {
            loadConfig();
        }
        return matchesPrefix(type, commentModules);
    }
}

/*
 * Keeps a static table of share templates keyed by platform display name and content type, and
 * turns one entry plus page data into ShareParams. buildShareParams fills the table on first use
 * from a bundled asset and from a config saved in preferences. The saved config overrides the
 * asset key by key when its version is not lower. loadShareConfig takes a server response and
 * stores its result for later loads, but parses it at once only when the table is already filled.
 * Templates hold {{key}} placeholders that are filled from the page data.
 */
package com.evrovan.share;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.WebView;

import com.evrovan.app.SogouApplication;
import com.evrovan.app.SogouPreferences;
import com.evrovan.base.view.webview.WebViewLifecycle;
import com.evrovan.sharelib.ShareSDK;
import com.evrovan.sharelib.core.Platform;
import com.evrovan.sharelib.core.ShareParams;
import com.evrovan.sharelib.core.ShareType;
import com.evrovan.sharelib.core.WeixinPlatformPassport;
import com.evrovan.weixintopic.WeixinTopicUtils;
import com.taltevel.common.util.DensityUtil;
import com.taltevel.common.util.FileUtils2;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareConfigLoader {

    /**
     * Empty means not loaded yet, and buildShareParams fills it on first use. Entries are only
     * added or overwritten, except that loadLocalConfig clears the table first.
     */
    private static Map<String, ShareConfigItem> shareConfigMap = new HashMap<>();

    /**
     * The key is the display name followed by the type id, so "QQ" and 6 give "QQ6". Lookups must
     * pass the same display name that platformNameFor produces.
     */
    private static String makeConfigKey(int contentType, String platformName) {
        return platformName + contentType;
    }

    public static void loadShareConfig(final JSONObject rootObj) {
        if (null == rootObj) {
            return;
        }
        try {
            JSONObject shareObj = rootObj.optJSONObject("share");
            if (null == shareObj) {
                return;
            }
            // A response that isCodeOk rejects is dropped before the signature or result is
            // touched.
            boolean valid = WeixinTopicUtils.isCodeOk(shareObj);
            if (!valid) {
                return;
            }

            //更新文件对应的签名
            String sig = shareObj.optString("sig");
            if (!TextUtils.isEmpty(sig)) {
                SogouPreferences.getInstance()
                        .setString("CONFIGS_SHARE", sig);
            }
            JSONObject ishareconfig = shareObj.optJSONObject("result");
            if (null == ishareconfig) {
                return;
            }
            String newVersion = ishareconfig.optString("shareversioncode");
            // A non-empty version string stores the result for later loadLocalConfig runs. An
            // empty one clears the stored copy, so the next reload uses the asset config alone.
            if (!"".equals(newVersion)) {
                saveLocalConfig(ishareconfig.toString());
                // While the table is still empty the result is not parsed here; the next
                // buildShareParams reads it back from preferences along with the asset.
                if (!shareConfigMap.isEmpty()) {
                    parseAllPlatforms(ishareconfig);
                }
            } else {
                saveLocalConfig("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static void loadLocalConfig() {
        // Clearing first makes each reload start from the asset alone.
        shareConfigMap.clear();
        String localConfig = readAssetConfig();
        // Stays 0 when the asset is missing or cannot be parsed, so a saved config with any
        // version of 0 or more is then applied.
        int assetsId = 0;
        if (!TextUtils.isEmpty(localConfig)) {
            try {
                JSONObject originConfig = new JSONObject(localConfig);
                assetsId = originConfig.optInt("shareversioncode");
                parseAllPlatforms(originConfig);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //读取已保存的更新配置，版本不低于内置配置时覆盖
        String updateconfig = SogouPreferences.getInstance().getString("share_info", "");
        if (!TextUtils.isEmpty(updateconfig)) {
            try {
                JSONObject updateConfig = new JSONObject(updateconfig);
                int versionid = updateConfig.optInt(
                        "shareversioncode");
                // The saved config is parsed after the asset, so its entries overwrite matching
                // keys and asset-only keys remain. For example, asset version 3 with saved version
                // 3 applies the saved config, while saved version 2 does not. A missing version
                // reads as 0.
                if (versionid >= assetsId) {
                    parseAllPlatforms(updateConfig);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private static void saveLocalConfig(String configString) {
        SogouPreferences.getInstance().setString("share_info", configString);
    }

    /**
     * Maps a config section name to the display name used in keys and in ShareHelper's name
     * checks. Unknown names give "", and parsePlatform skips them.
     */
    private static String platformNameFor(String type) {
        if ("weixin".equals(type)) {
            return "微信";
        }
        if ("weixin_friends".equals(type)) {
            return "朋友圈";
        }
        if ("qq".equals(type)) {
            return "QQ";
        }
        if ("qzone".equals(type)) {
            return "QQ空间";
        }
        if ("sina_weibo".equals(type)) {
            return "新浪微博";
        }
        return "";
    }

    /**
     * Maps an entry's "from" value to the content type ids that callers pass to buildShareParams.
     * Unknown values give -1, and the entry is ignored.
     */
    private static int contentTypeId(String type) {
        if ("searchresult".equals(type)) {
            return 1;
        }
        if ("weixinheadlines".equals(type)) {
            return 2;
        }
        if ("lbs".equals(type)) {
            return 3;
        }
        if ("shitu".equals(type)) {
            return 4;
        }
        if ("zhongyi".equals(type)) {
            return 5;
        }
        if ("pic".equals(type)) {
            return 6;
        }
        if ("emoji".equals(type)) {
            return 7;
        }
        return -1;
    }

    /**
     * Sections are parsed in a fixed order into the shared table. An exception stops the remaining
     * sections and is only printed.
     */
    private static void parseAllPlatforms(JSONObject updateConfig) {
        try {
            parsePlatform(updateConfig, "weixin");
            parsePlatform(updateConfig, "weixin_friends");
            parsePlatform(updateConfig, "qq");
            parsePlatform(updateConfig, "qzone");
            parsePlatform(updateConfig, "sina_weibo");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void parsePlatform(JSONObject updateConfig, String platformStr) {
        String platformName = platformNameFor(platformStr);
        if (!TextUtils.isEmpty(platformName)) {
            JSONObject weixinObj = updateConfig.optJSONObject(platformStr);
            if (weixinObj != null) {
                JSONArray dataArr = weixinObj.optJSONArray("data");
                // Each entry becomes one template, and a later entry with the same "from" replaces
                // an earlier one from the same section.
                for (int i = 0; i < dataArr.length(); i++) {
                    JSONObject dataObj = dataArr.optJSONObject(i);
                    String from = dataObj.optString("from");
                    int contentType = contentTypeId(from);
                    if (contentType != -1) {
                        String title = dataObj.optString("title");
                        String content = dataObj.optString("content");
                        String imageurl = dataObj.optString("imageurl");
                        boolean isScreenShot = dataObj.optBoolean("screenshot");
                        ShareConfigItem item = new ShareConfigItem(from, title, content,
                                imageurl, isScreenShot);
                        shareConfigMap.put(makeConfigKey(contentType, platformName), item);
                    }
                }
            }
        }
    }


    /**
     * Returns "" when the asset cannot be opened or read, which loadLocalConfig treats as having
     * no bundled config.
     */
    private static String readAssetConfig() {
        String config = "";
        try {
            InputStream inputStream = SogouApplication.getInstance().getResources().getAssets()
                    .open("share_info_conf");
            config = FileUtils2.readToString(inputStream, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * Loads config on first use and returns null when no entry matches. A screenshot of 122×154 dp
     * is captured only with a WebView, an empty image URL and a screenshot entry.
     */
    public static ShareParams buildShareParams(ShareContent shareContent, int contentType,
                                               final String platformName, @Nullable WebView webview) {
        if (shareConfigMap.isEmpty()) {
            loadLocalConfig();
        }
        ShareConfigItem item = shareConfigMap.get(makeConfigKey(contentType, platformName));
        if (null == item) {
            return null;
        }

        ShareParams params = new ShareParams();
        Map<String, String> mapParam = toPlaceholderMap(shareContent);
        params.setTitle(fillTemplate(mapParam, item.getTitle()));
        params.setText(fillTemplate(mapParam, item.getText()));

        String imageUrl = fillTemplate(mapParam, item.getImageUrl());
        // defaultImageUrl is reached only with an empty URL, so its first check never fires from
        // here.
        imageUrl = TextUtils.isEmpty(imageUrl) ? defaultImageUrl(contentType, imageUrl) : imageUrl;
        params.setImageUrl(imageUrl);
        params.setNeedTinyUrl(true);
        // The screenshot depends on the page data having no image, even if the template itself
        // produced an image URL.
        if (null != webview && TextUtils.isEmpty(shareContent.getImageUrl()) && item.isScreenshot()) {
            params.setImageLocalBitmap(WebViewLifecycle.captureBitmap(webview, DensityUtil.dp2px(122.0F),
                    DensityUtil.dp2px(154.0F)));
        }
        params.setUrl(shareContent.getLink());
        params.setVideo(shareContent.isVideo());
        // The platform is looked up by the same name used in the table key.
        applyShareType(contentType, params, ShareSDK.getPlatform(platformName));
        return params;
    }

    /**
     * Type 7 becomes Emoji for a WeixinPlatformPassport platform and Image for any other. Type 6
     * is always Image, and every other type keeps whatever share type ShareParams starts with.
     */
    private static void applyShareType(int contentType, ShareParams params, Platform platform) {
        if (contentType == 7) {
            if (platform instanceof WeixinPlatformPassport) {
                params.setShareType(ShareType.Emoji);
            } else {
                params.setShareType(ShareType.Image);
            }
        } else if (contentType == 6) {
            params.setShareType(ShareType.Image);
        }
    }

    /**
     * Types 1 to 5 and 8 get the fixed icon URL. Types 6, 7 and any other type return the empty
     * string unchanged.
     */
    private static String defaultImageUrl(int contentType, String imageUrl) {
        if (!TextUtils.isEmpty(imageUrl)) {
            return imageUrl;
        }
        if (contentType == 2) {
            imageUrl = "http://res.example/icon_001.png";
        } else if (contentType == 1
                || contentType == 3
                || contentType == 4
                || contentType == 8
                || contentType == 5) {
            imageUrl = "http://res.example/icon_001.png";
        }
        return imageUrl;
    }

    /**
     * Placeholder keys map to getters as the code shows: pagename←getPageName, url←getLink,
     * author←getAuthor, picurl←getImageUrl, number←getReadCount. Empty values are left out, so
     * their placeholders render as "".
     */
    private static Map<String, String> toPlaceholderMap(ShareContent shareContent) {
        // A null result makes fillTemplate return the templates with their placeholders still in
        // place.
        if (shareContent == null) {
            return null;
        }
        Map<String, String> mapParam = new HashMap<>();

        if (!TextUtils.isEmpty(shareContent.getTitle())) {
            mapParam.put("title", shareContent.getTitle());
        }

        if (!TextUtils.isEmpty(shareContent.getPageName())) {
            mapParam.put("pagename", shareContent.getPageName());
        }
        if (!TextUtils.isEmpty(shareContent.getLink())) {
            mapParam.put("url", shareContent.getLink());
        }

        if (!TextUtils.isEmpty(shareContent.getAuthor())) {
            mapParam.put("author", shareContent.getAuthor());
        }

        if (!TextUtils.isEmpty(shareContent.getImageUrl())) {
            mapParam.put("picurl", shareContent.getImageUrl());
        }

        if (!TextUtils.isEmpty(shareContent.getReadCount())) {
            mapParam.put("number", shareContent.getReadCount());
        }
        return mapParam;
    }


    /**
     * Splits on "{{" and takes each later piece up to "}}" as a key, then replaces every
     * occurrence of that token with its value or with "". For example, "{{title}} by {{author}}"
     * with only title "A" gives "A by ". A "{{" without a closing "}}" leaves the text unchanged,
     * because the searched token never occurs. A null map returns the text as it is.
     */
    private static String fillTemplate(Map<String, String> mapParam, String text) {
        if (mapParam != null) {
            String[] strs = text.split("\\{\\{");
            for (int i = 1; i < strs.length; i++) {
                String key = strs[i].split("\\}\\}")[0];
                if (mapParam.get(key) != null) {
                    text = text.replace("{{" + key + "}}", mapParam.get(key));
                } else {
                    text = text.replace("{{" + key + "}}", "");
                }
            }
        }
        return text;
    }
}

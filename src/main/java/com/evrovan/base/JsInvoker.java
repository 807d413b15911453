/*
 * Exposes Java methods to scripts in a WebView through @JavascriptInterface, turning strings or
 * JSON sent by the page into app actions. These actions include opening reader, image and
 * subscription screens, sharing through ShareSDK platforms, starting login, and returning device,
 * version, location and user identifiers. Each instance holds the host Activity and the WebView,
 * and many methods check the Activity's concrete type before acting. Results go back to the page
 * by loading a "javascript:" URL that calls a function name the page passed in. That load is made
 * directly, through webView.post, or through the main-looper handler. Login requests are queued as
 * messages on that handler, which calls loginWithType on the main thread; share outcomes reach the
 * page through ShareListener.
 */
package com.evrovan.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.evrovan.app.SogouApplication;
import com.evrovan.app.stats.LogUploader;
import com.evrovan.components.JniBridge;
import com.evrovan.event.Marker;
import com.evrovan.event.Placeholder;
import com.evrovan.log.AesCipher;
import com.evrovan.log.DeviceIds;
import com.evrovan.log.LocationHelper;
import com.evrovan.log.Logger;
import com.evrovan.log.StorageDirs;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.share.LoginHelper;
import com.evrovan.share.ShareHelper;
import com.evrovan.share.ShareInfo;
import com.evrovan.share.SogouLoginEntryActivity;
import com.evrovan.sharelib.ShareSDK;
import com.evrovan.sharelib.core.AbsWeixinPlatform;
import com.evrovan.sharelib.core.ILoginCallback;
import com.evrovan.sharelib.core.Platform;
import com.evrovan.sharelib.core.PlatformActionListener;
import com.evrovan.sharelib.core.QQPlatformPassport;
import com.evrovan.sharelib.core.QzonePlatformPassport;
import com.evrovan.sharelib.core.ShareParams;
import com.evrovan.sharelib.core.ShareType;
import com.evrovan.sharelib.core.SinaPlatformPassport;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.entry.EntryActivity;
import com.evrovan.ttnews.profile.FeedbackActivity;
import com.evrovan.ttnews.push.PushNotifier;
import com.evrovan.weixintopic.FeatureFlags;
import com.evrovan.weixintopic.NewsActionReporter;
import com.evrovan.weixintopic.read.ImageDetailActivity;
import com.evrovan.weixintopic.read.PicNewsReadActivity;
import com.evrovan.weixintopic.read.TTNewsFirstReadActivity;
import com.evrovan.weixintopic.read.TTNewsSecondReadActivity;
import com.evrovan.weixintopic.read.cache.NewsDao;
import com.evrovan.weixintopic.read.entity.NewsEntity;
import com.evrovan.weixintopic.read.entity.SubscribeEntity;
import com.evrovan.weixintopic.read.entity.VoteOption;
import com.evrovan.weixintopic.sub.SubDetailActivity;
import com.evrovan.weixintopic.sub.SubscribeManager;
import com.evrovan.weixintopic.sub.SubscribeResultHandler;
import com.taltevel.common.util.DensityUtil;
import com.taltevel.common.util.EncryptUtil;
import com.taltevel.common.util.KeyboardUtils;
import com.taltevel.common.util.NetworkUtil;
import com.taltevel.common.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 供webview的js调用的java接口类
 */
@SuppressLint("NewApi")
public class JsInvoker {

    /**
     * Host screen used to start activities, show toasts and choose type-specific behaviour. It is
     * replaced by setActivity and may be null, which several methods check before using it.
     */
    private Activity activity;
    /**
     * Target of every callback into the page. Most calls load URLs on it through loadUrlOnUiThread
     * or the main-looper handler, while gotoLoginSelect and notifyLoginOut call loadUrl on it
     * directly.
     */
    private WebView webView;

    /**
     * The result codes below are the msg.what values that handleMessage switches on; each one
     * decides the toast shown and the boolean passed back to the page.
     */
    private final int actionSub = 1;
    private final int resultOk = 0;
    private final int resultSubFailed = 1;
    private final int resultExceedLimit = 4;
    private final int resultSubOk = 2;
    private final int resultUnsubFailed = 3;
    /**
     * Values of the JSON "to_app" field: 8 selects the moments target, 10 an emoji share and 12 an
     * image share. In the two-argument shareToWeixin, 1 selects a chat share.
     */
    private final int toAppMoments = 8;
    private final int toAppEmoji = 10;
    private final int toAppImage = 12;

    /**
     * Both references are stored as given. The handler field binds to the main looper explicitly,
     * so an instance can be built on any thread.
     */
    public JsInvoker(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Rebinds the bridge to another Activity. Runnables and ShareListener callbacks read the field
     * when they run, so they see the new Activity too.
     */
    @JavascriptInterface
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public boolean isWeixinInstalled() {
        // Delegates to LoginHelper, using the current activity as the context.
        return LoginHelper.getInstance().isWechatClientInstalled(activity);
    }

    @JavascriptInterface
    public void openWeixinNews(String paramData) {
        // Nothing happens without an activity. The log call runs before parsing, so it is sent
        // even when paramData yields no entity. Any exception from parsing or navigation is caught
        // and printed, and the page gets no signal.
        if (activity != null) {
            try {
                LogUploader.sendLog("5", "6");
                NewsEntity entity = NewsEntity.fromString(paramData);
                if (entity != null) {
                    // FROM_SEARCH_RESULT marks the reader's source; weixin_openWeixinNews passes
                    // FROM_WEIXIN_TRANSCODING instead.
                    TTNewsFirstReadActivity.gotoActivity(activity, entity, TTNewsFirstReadActivity.FROM_SEARCH_RESULT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 打开图文页
     * 
     * @param paramData
     */
    @JavascriptInterface
    public void openPictureNews(String paramData) {
        // Same flow as openWeixinNews, including the log call, but the parsed entity goes to the
        // picture reader with source value 10.
        if (activity != null) {
            try {
                LogUploader.sendLog("5", "6");
                NewsEntity entity = NewsEntity.fromString(paramData);
                if (entity != null) {
                    PicNewsReadActivity.gotoPicNewsReadActivity(activity, entity, 10);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 控制图文页顶部和底部渐隐
     * 
     * @param hide
     */
    @JavascriptInterface
    public void fullScreen(boolean hide) {
        // Only the picture reader supports this; with any other host the call is ignored.
        if (activity instanceof PicNewsReadActivity) {
            ((PicNewsReadActivity) activity).fullScreen(hide);
        }
    }

    /**
     * 长按图片
     * 
     * @param json 返回长按的图片链接、页面链接和文章链接
     */
    @JavascriptInterface
    public void longTouch(String json) {
        // The dialog takes a SparseArray keyed 0 for picUrl, 1 for pageUrl and 2 for risUrl. If
        // any of the three keys is missing, getString throws, and the dialog is still shown but
        // receives null instead of partial data.
        if (activity instanceof PicNewsReadActivity) {
            SparseArray<String> urlData = null;
            try {
                JSONObject jsonObject = new JSONObject(json);
                urlData = new SparseArray<String>();
                urlData.put(1, jsonObject.getString("pageUrl"));
                urlData.put(2, jsonObject.getString("risUrl"));
                urlData.put(0, jsonObject.getString("picUrl"));
            } catch (JSONException e) {
                e.printStackTrace();
                urlData = null;
            }

            ((PicNewsReadActivity) activity).showLongClickDialog(urlData);
        }
    }

    /**
     * Returns no value to the page unless the host is the picture reader.
     */
    @JavascriptInterface
    public String getTabbarHeight() {
        if (activity instanceof PicNewsReadActivity) {
            return ((PicNewsReadActivity) activity).getTabbarHeight();
        }
        return null;
    }

    /**
     * 供微信feed页调用
     * 
     * @param url
     * @param title
     * @param description
     * @param imgUrl
     * @param isToTimeline
     */
    @JavascriptInterface
    public void shareToWeixin(String url, String title, String description, String imgUrl, boolean isToTimeline) {
        // Takes explicit fields instead of JSON. When isToTimeline is false the share goes to the
        // platform named "微信", and when true to the one named "朋友圈". No listener is passed, so the
        // page never learns the outcome. Without a network, only a toast is shown.
        if (NetworkUtil.isNetworkAvailable(activity)) {
            ShareParams sharedata = new ShareParams();
            sharedata.setTitle(title);
            sharedata.setText(description);
            sharedata.setUrl(url);
            sharedata.setImageUrl(imgUrl);
            sharedata.setNeedTinyUrl(true);
            if (!isToTimeline) {
                ShareHelper.sharePlatform(activity, ShareSDK.getPlatform("微信"), sharedata, null);
            } else {
                ShareHelper.sharePlatform(activity, ShareSDK.getPlatform("朋友圈"), sharedata, null);
            }
        } else {
            ToastUtil.show(activity, R.string.no_network_alert);
        }

    }

    /**
     * 供微信文章页调用
     * 
     * @param json
     */
    @JavascriptInterface
    public void shareToWeixin(String json) {
        // Only to_app 8 selects moments; any other value, including a missing field (optInt gives
        // 0), shares to chat. Invalid JSON returns before anything is shared, so buildShareParams
        // here always receives parseable input.
        if (NetworkUtil.isNetworkAvailable(activity)) {
            int toApp = 0;
            try {
                JSONObject jsonObj = new JSONObject(json);
                if (jsonObj.optInt("to_app") == toAppMoments) {
                    toApp = 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            ShareParams sharedata = buildShareParams(json);
            if (toApp == 0) {// 分享到微信
                ShareHelper.sharePlatform(activity, ShareSDK.getPlatform("微信"), sharedata, null);
            } else { // 分享到朋友圈
                ShareHelper.sharePlatform(activity, ShareSDK.getPlatform("朋友圈"), sharedata, null);
            }
        } else {
            ToastUtil.show(activity, R.string.no_network_alert);
        }
    }

    /**
     * 供微信文章页调用，比上一个接口多了一个期待的回调函数参数
     * 
     * @param json
     * @param callback
     */
    @JavascriptInterface
    public void shareToWeixin(String json, String callback) {
        // Unlike the one-argument form, to_app is used as sent: 1 means chat, 8 moments, 10 emoji
        // and 12 image. Any other value, including 0 from a missing field, shares nothing and
        // never calls the callback. Invalid JSON returns before anything else happens.
        if (NetworkUtil.isNetworkAvailable(activity)) {
            int toApp = 0;
            try {
                JSONObject jsonObj = new JSONObject(json);
                toApp = jsonObj.optInt("to_app");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            ShareParams sharedata = buildShareParams(json);
            // The client check runs before the target branch and uses the chat platform object for
            // all four targets. The cast requires ShareSDK to return an AbsWeixinPlatform for that
            // name; a failed check shows a toast and skips the callback.
            if (!((AbsWeixinPlatform)ShareSDK.getPlatform("微信")).isClientValid(activity)) {
                ToastUtil.show(activity, "请先安装微信客户端", Toast.LENGTH_SHORT);
                return;
            }
            if (toApp == 1) {// 分享到微信
                ShareHelper.sharePlatform(activity, ShareSDK.getPlatform("微信"), sharedata, new ShareListener(callback));
            } else if (toApp == toAppMoments) { // 分享到朋友圈
                ShareHelper.sharePlatform(activity, ShareSDK.getPlatform("朋友圈"), sharedata, new ShareListener(callback));
            } else if (toApp == toAppEmoji) { // 分享表情
                // Emoji and image shares send the picture itself, so the URL is replaced by
                // img_url before the type is set. An emoji goes to chat and an image goes to
                // moments.
                sharedata.setUrl(sharedata.getImageUrl());
                sharedata.setShareType(ShareType.Emoji);
                ShareHelper.sharePlatform(activity, ShareSDK.getPlatform("微信"), sharedata, new ShareListener(callback));
            } else if (toApp == toAppImage) { // 分享图片
                sharedata.setUrl(sharedata.getImageUrl());
                sharedata.setShareType(ShareType.Image);
                ShareHelper.sharePlatform(activity, ShareSDK.getPlatform("朋友圈"), sharedata, new ShareListener(callback));
            }
        } else {
            ToastUtil.show(activity, R.string.no_network_alert);
        }
    }

    /**
     * 微博是否已安装
     * 
     * @return
     */
    @JavascriptInterface
    public boolean isWeiboInstalled() {
        // Asks the platform registered under the Weibo name whether its client is valid for the
        // current activity.
        return ShareSDK.getPlatform("新浪微博").isClientValid(activity);
    }

    /**
     * 分享给新浪微博
     * 
     * @param data
     * @param callback
     */
    @JavascriptInterface
    public void shareToWeibo(String data, String callback) {
        // No separate title is set: title and description are joined with a newline into the text.
        // Bad JSON returns silently. A missing client shows a toast and stops before sharing, so
        // the callback runs only once ShareListener receives a platform result.
        if (NetworkUtil.isNetworkAvailable(activity)) {
            // 内容分享参数
            String url = "";
            String title = "";
            String description = "";
            String imgUrl = "";
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            url = jsonObj.optString("url");
            title = jsonObj.optString("title");
            description = jsonObj.optString("description");
            imgUrl = jsonObj.optString("img_url");

            ShareParams shareParams = new ShareParams();
            shareParams.setUrl(url);
            shareParams.setText(title + "\n" + description);
            shareParams.setImageUrl(imgUrl);
            shareParams.setNeedTinyUrl(true);
            if (!((SinaPlatformPassport)ShareSDK.getPlatform("新浪微博")).isClientValid(activity)) {
                ToastUtil.show(activity, "请先安装新浪微博客户端", Toast.LENGTH_SHORT);
                return;
            }
            ShareHelper.sharePlatform(activity, ShareSDK.getPlatform("新浪微博"), shareParams, new ShareListener(callback));
            return;
        }
        // Reached only when the network check fails, because the success path returns above.
        ToastUtil.show(activity, R.string.no_network_alert);
    }

    /**
     * 无回调的分享给新浪微博
     * 
     * @param data
     */
    @JavascriptInterface
    public void shareToWeibo(String data) {
        // Builds the same text as the callback variant but skips the client check and passes no
        // listener, so the page learns nothing of the outcome.
        if (NetworkUtil.isNetworkAvailable(activity)) {
            // 内容分享参数
            String url = "";
            String title = "";
            String description = "";
            String imgUrl = "";
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            url = jsonObj.optString("url");
            title = jsonObj.optString("title");
            description = jsonObj.optString("description");
            imgUrl = jsonObj.optString("img_url");
            ShareParams shareParams = new ShareParams();
            shareParams.setUrl(url);
            shareParams.setText(title + "\n" + description);
            shareParams.setImageUrl(imgUrl);
            shareParams.setNeedTinyUrl(true);
            ShareHelper.sharePlatform(activity, ShareSDK.getPlatform("新浪微博"), shareParams, null);
        } else {
            ToastUtil.show(activity, R.string.no_network_alert);
        }
    }

    /**
     * QQ是否已安装
     * 
     * @return
     */
    @JavascriptInterface
    public boolean isQQInstalled() {
        // This method and isQZoneInstalled both return LoginHelper's QQ client check, so they give
        // the same answer for the same activity.
        return LoginHelper.getInstance().isQqClientInstalled(activity);
    }

    /**
     * QQ空间是否已安装
     * 
     * @return
     */
    @JavascriptInterface
    public boolean isQZoneInstalled() {
        return LoginHelper.getInstance().isQqClientInstalled(activity);
    }

    /**
     * 根据json构造ShareParams
     * 
     * @param param
     * @return ShareParams
     */
    private ShareParams buildShareParams(String param) {
        // Never returns null: invalid JSON yields an empty ShareParams after printing the error,
        // and missing keys become "" through optString. A parsed result always has tiny URLs
        // requested, with title and description in separate fields, unlike the Weibo methods which
        // merge them.
        String url = "";
        String title = "";
        String description = "";
        String imgUrl = "";
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(param);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ShareParams shareParams = null;
        if (jsonObj == null) {
            shareParams = new ShareParams();
            return shareParams;
        }

        url = jsonObj.optString("url");
        title = jsonObj.optString("title");
        description = jsonObj.optString("description");
        imgUrl = jsonObj.optString("img_url");

        shareParams = new ShareParams();
        shareParams.setTitle(title);
        shareParams.setText(description);
        shareParams.setUrl(url);
        shareParams.setImageUrl(imgUrl);
        shareParams.setNeedTinyUrl(true);

        return shareParams;
    }

    /**
     * 无回调的分享给QQ
     * 
     * @param param
     */
    @JavascriptInterface
    public void shareToQQ(String param) {
        // No client check and no listener, so the page gets no result.
        if (NetworkUtil.isNetworkAvailable(activity)) {
            ShareParams shareParams = buildShareParams(param);
            ShareHelper.sharePlatform(activity, ShareSDK.getPlatform("QQ"), shareParams, null);
        } else {
            ToastUtil.show(activity, R.string.no_network_alert);
        }
    }

    /**
     * 分享给QQ，带回调的
     * 
     * @param param
     * @param callback
     */
    @JavascriptInterface
    public void shareToQQ(String param, String callback) {
        // The JSON is parsed here for to_app and again inside buildShareParams; a parse failure
        // here returns before any share or callback. Only to_app 10 changes anything: the image
        // URL becomes the shared URL and the type becomes Emoji. Other values share a normal page.
        if (NetworkUtil.isNetworkAvailable(activity)) {
            int toApp = 0;
            try {
                JSONObject jsonObj = new JSONObject(param);
                toApp = jsonObj.optInt("to_app");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            ShareParams shareParams = buildShareParams(param);
            if (toApp == toAppEmoji) {
                shareParams.setUrl(shareParams.getImageUrl());
                shareParams.setShareType(ShareType.Emoji);
            }
            // A missing client ends with the toast only; the page callback is not invoked.
            if (!((QQPlatformPassport)ShareSDK.getPlatform("QQ")).isClientValid(activity)) {
                ToastUtil.show(activity, "请先安装QQ客户端", Toast.LENGTH_SHORT);
                return;
            }
            ShareHelper.sharePlatform(activity, ShareSDK.getPlatform("QQ"), shareParams, new ShareListener(callback));
        } else {
            ToastUtil.show(activity, R.string.no_network_alert);
        }
    }

    /**
     * 分享到QQ空间，无回调
     * 
     * @param param
     */
    @JavascriptInterface
    public void shareToQzone(String param) {
        // No client check and no listener, matching the one-argument shareToQQ.
        if (NetworkUtil.isNetworkAvailable(activity)) {
            ShareParams shareParams = buildShareParams(param);
            ShareHelper.sharePlatform(activity, ShareSDK.getPlatform("QQ空间"), shareParams, null);
        } else {
            ToastUtil.show(activity, R.string.no_network_alert);
        }
    }

    /**
     * 分享到QQ空间，有回调
     * 
     * @param param
     * @param callback
     */
    @JavascriptInterface
    public void shareToQzone(String param, String callback) {
        // A failed client check shows the QQ install toast and returns without calling the page
        // callback.
        if (NetworkUtil.isNetworkAvailable(activity)) {
            ShareParams shareParams = buildShareParams(param);
            if (!((QzonePlatformPassport)ShareSDK.getPlatform("QQ空间")).isClientValid(activity)) {
                ToastUtil.show(activity, "请先安装QQ客户端", Toast.LENGTH_SHORT);
                return;
            }
            ShareHelper.sharePlatform(activity, ShareSDK.getPlatform("QQ空间"), shareParams, new ShareListener(callback));
        } else {
            ToastUtil.show(activity, R.string.no_network_alert);
        }
    }

    /**
     * Same as openWeixinNews but without the log call, and tagged FROM_WEIXIN_TRANSCODING.
     */
    @JavascriptInterface
    public void weixin_openWeixinNews(String paramData) {
        if (activity != null) {
            try {
                NewsEntity entity = NewsEntity.fromString(paramData);
                if (entity != null) {
                    TTNewsFirstReadActivity.gotoActivity(activity, entity, TTNewsFirstReadActivity.FROM_WEIXIN_TRANSCODING);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @JavascriptInterface
    public void weixin_openImageList(String json) {
        // Expects {"index": n, "array": [urls]}; empty or missing entries are dropped, so index
        // refers to the filtered list. Example: array ["a", "", "b"] with index 2 gives list [a,
        // b]; 2 is not below size 2, so the viewer opens at 0. Invalid JSON is printed and nothing
        // opens.
        Logger.logInfo(json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            int index = jsonObject.optInt("index");
            final ArrayList<String> list = new ArrayList<String>();
            JSONArray array = jsonObject.optJSONArray("array");
            if (array != null) {
                int n = array.length();
                for (int i = 0; i < n; i++) {
                    String url = array.optString(i);
                    if (!TextUtils.isEmpty(url)) {
                        list.add(url);
                    }
                }
            }
            final int finalIndex = index;
            // Navigation is posted to the UI thread; an empty list only logs a warning.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (list.size() > 0) {
                        ImageDetailActivity.gotoActivity(activity, list, finalIndex < list.size() ? finalIndex : 0);
                    } else {
                        Logger.logWarn("weixin_openImageList failed");
                    }

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void weixin_openUrl(String url) {
        // Null or empty URLs are ignored, as is the call when there is no activity.
        if (activity != null && !TextUtils.isEmpty(url)) {
            TTNewsSecondReadActivity.gotoActivity(activity, url);
        }
    }

    @JavascriptInterface
    public void weixin_subscribe(String paramData) {

        // Only writes a debug log; paramData is not read.
        Logger.logDebug("JSInvoker", "weixin_subscribe.");

    }

    @JavascriptInterface
    public void openWeChatApp() {
        // 打开微信对应的代码如下
        Intent intent = new Intent();
        // An explicit MAIN/LAUNCHER intent for a fixed component in another package.
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context,
        // not an Activity.
        ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(cmp);
        SogouApplication.getInstance().startActivity(intent);
    }

    @JavascriptInterface
    public void gotoLoginSelect(final String callback) {
        // Opens the login entry screen, then registers a one-shot listener: each outcome removes
        // the listener before answering, so a later login does not call this page function again.
        // The same JSONObject serves both outcomes. A null user on success removes the listener
        // without notifying the page.
        SogouLoginEntryActivity.gotoSogouLoginEntry(activity, 1);
        final JSONObject jsonObject = new JSONObject();
        LoginHelper.getInstance().addListener(new LoginHelper.LoginListener() {

            @Override
            public void onLoginSuccess(ShareInfo userInfo) {
                LoginHelper.getInstance().removeListener(this);
                if (null != userInfo) {
                    try {
                        jsonObject.putOpt("sgid", userInfo.getSgid());
                        jsonObject.putOpt("userid", userInfo.getUserId());
                        jsonObject.putOpt("state", "ok");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // loadUrl is called directly on the thread that LoginHelper uses to deliver
                    // the result.
                    webView.loadUrl("javascript:" + callback + "(" + jsonObject.toString() + ")"); // 回调前端登录成功
                }
            }

            @Override
            public void onLoginFailed(int errCode, String msg) {
                LoginHelper.getInstance().removeListener(this);
                try {
                    jsonObject.putOpt("state", "fail");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                webView.loadUrl("javascript:" + callback + "(" + jsonObject.toString() + ")"); // 回调前端登录失败
            }
        });
    }
    
    /**
     * Kept apart from the result codes 0 to 4, so the switch in handleMessage routes it to
     * loginWithType and returns before the page callback line.
     */
    private final int msgLogin = 100;
    
    @JavascriptInterface
    @SuppressLint("NewApi")
    public void login(String method) {
        // login 默认 微信
        Message msg = new Message();
        // The request is forwarded as a message to the main-looper handler, so loginWithType runs
        // on the main thread. This overload fixes the type to "wechat"; method is the page
        // callback name used after a successful login.
        msg.what = msgLogin;
        Bundle bundle = new Bundle();
        bundle.putString("method", method);
        bundle.putString("type", "wechat");
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
    
    @JavascriptInterface
    public void login(String method, String type) {
        // Same hand-off with a type chosen by the caller; types that platformNameFor does not know
        // end without a login.
        Message msg = new Message();
        msg.what = msgLogin;
        Bundle bundle = new Bundle();
        bundle.putString("method", method);
        bundle.putString("type", type);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
    
    /**
     * Maps the page's login type to a ShareSDK platform name. Example: "qq" gives the QQ platform
     * name, while "foo" gives "", which loginWithType passes to getPlatform and then stops if that
     * returns null.
     */
    private String platformNameFor(String type) {
        String name = "";
        if(type.equals("qq")) {
            name = "QQ";
        } else if(type.equals("sogou")) {
            name = "手机号";
        } else if(type.equals("wechat")) {
            name = "微信";
        }
        return name;
    }
    
    @JavascriptInterface
    public void loginWithType(final String method, final String type) {
        // 上报进行登录，统计各种渠道的登录漏斗
        LoginHelper.getInstance().reportLoginStat(type);
        
        // The login stat is reported before the lookup, so it is sent even when no platform is
        // found and nothing else happens.
        Platform platform = ShareSDK.getPlatform(platformNameFor(type));
        if (platform == null) {
            return;
        }
        // On success the user JSON is saved as the WeChat user info and the weixin login flag is
        // set, whatever type was used. A feedback broadcast and a success stat follow, and the
        // login cookies are synced before the sgid goes to the page.
        platform.login(activity, new ILoginCallback() {
            
            @Override
            public void onSuccess(JSONObject user) {
                LoginHelper.getInstance().setWeixinLogin(true);
                LoginHelper.getInstance().saveWeixinUserInfo(user.toString());
                Toast.makeText(activity, activity.getString(R.string.login_succeed), Toast.LENGTH_SHORT).show();
                // 发送登录反馈广播
                Intent callbackIntent = new Intent("android.intent.action.broad_cast_login_feedback");
                activity.sendBroadcast(callbackIntent);
                // 上报登录成功
                LoginHelper.getInstance().reportLoginSuccessStat(type);
                // method is the page callback name, which setCookieAndSendSgid calls only if the
                // cookie sync returns true.
                setCookieAndSendSgid(method);
            }
            
            @Override
            public void onFail(int errorCode, String message) {
                // Only these three error codes show a toast; every failure, with a toast or
                // without, ends with a logout through LoginHelper.
                if (errorCode == PassportConstant.ERR_CODE_NOT_INSTALL) {
                    Toast.makeText(activity, activity.getString(R.string.weixin_no_install_alert), Toast.LENGTH_SHORT).show();
                } else if (errorCode == PassportConstant.ERR_CODE_LOGIN_SENT_FAILED) {
                    Toast.makeText(activity, activity.getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
                } else if (errorCode == PassportConstant.ERR_CODE_WEIXIN_NOT_SUPPORT_SSO) {
                    Toast.makeText(activity, activity.getString(R.string.login_weixin_no_support), Toast.LENGTH_SHORT).show();
                }
                LoginHelper.getInstance().logout(activity);
            }
        });
        
    }
    
    /**
     * 同步登录cookie成功后回传sgid
     * 
     * @param callback
     */
    @JavascriptInterface
    protected void setCookieAndSendSgid(final String callback) {
        // If syncLoginCookies(true) returns false, the page callback is never called.
        if (LoginHelper.getInstance().syncLoginCookies(true)){
            sendUserSgid(callback);
        }
    }

    @JavascriptInterface
    public String sendUserSgid(final String callback) {
        // Returns "" when no user is cached. With an sgid, it posts the page callback to the UI
        // thread and also returns the same JSON. With a null sgid, it returns {"sgid":""} and
        // makes no callback.
        final JSONObject jsonObject = new JSONObject();
        ShareInfo cachedUser = LoginHelper.getInstance().getUserInfo();
        if (cachedUser == null) {
            return "";
        } else if (cachedUser != null && cachedUser.getSgid() != null) {
            try {
                jsonObject.putOpt("sgid", cachedUser.getSgid());
                jsonObject.putOpt("userid", cachedUser.getUserId());
                jsonObject.putOpt("state", "ok");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            loadUrlOnUiThread("javascript:" + callback + "(" + jsonObject + ")"); // 回调前端登录成功
            return jsonObject.toString();
        } else {
            try {
                jsonObject.putOpt("sgid", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }
    }

    @JavascriptInterface
    private void notifyLoginOut(String callback) {
        // Calls the named page function with no arguments.
        webView.loadUrl("javascript:" + callback + "()");
    }

    @JavascriptInterface
    @Deprecated
    public void startModConfig() {
        // Opens the system settings screen in a new task when an activity is present.
        if (activity != null) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    /**
     * Debounce flag for refresh: true for 300 ms after an accepted call.
     */
    private boolean refreshing = false;

    @JavascriptInterface
    @Deprecated
    public void refresh() {
        // Only the first call inside each 300 ms window navigates back; calls while the flag is
        // set are ignored. The Handler is created without a looper argument, so it binds to the
        // calling thread's looper.
        if (!refreshing) {
            refreshing = true;
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    refreshing = false;
                }
            }, 300l);

            if (activity != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Goes back in the WebView history only when there is a page to return to;
                        // otherwise the call has no effect.
                        if (webView != null && webView.canGoBack()) {
                            webView.goBack();
                        }
                    }
                });

            }
        }

    }

    @JavascriptInterface
    public boolean hasNetwork() {
        // Reports current network availability and logs the answer at debug level.
        boolean ret = NetworkUtil.isNetworkAvailable(activity);
        Logger.logDebug("JSInvoker", "hasNetwork: ret = " + ret);

        return ret;
    }

    @JavascriptInterface
    public void openArticleDeatail(String openid) {
        if (activity != null) {
            // openid is appended as given to a fixed portal URL, which opens in the second-level
            // reader.
            String url = "http://portal.example/gzhwap?openid=" + openid;
            TTNewsSecondReadActivity.gotoActivity(activity, url);
        }
    }

    @JavascriptInterface
    public void sendDataLog(String paramName, String title, String channelId) {
        // Passes the three values straight to LogUploader.sendLogWithExtra.
        LogUploader.sendLogWithExtra(paramName, title, channelId);
    }

    @JavascriptInterface
    public int getVersionCode() {
        return SogouApplication.VERSION_CODE;
    }

    @JavascriptInterface
    public String getVersionName() {
        return SogouApplication.VERSION_NAME;
    }

    @JavascriptInterface
    public String getSystemInfo() {
        // Example: on release 9 this returns "Android9", with no space.
        return "Android" + Build.VERSION.RELEASE;
    }

    @JavascriptInterface
    public String getPhoneModel() {
        return Build.MODEL;
    }

    @JavascriptInterface
    public String getMid() {
        return DeviceIds.getMid();
    }

    @JavascriptInterface
    public String getXid() {
        return DeviceIds.getUuid();
    }

    @JavascriptInterface
    public boolean isCorrectSignature() {
        // The page receives the result of StorageDirs.isSignatureEmpty() unchanged.
        return StorageDirs.isSignatureEmpty();
    }

    @JavascriptInterface
    public String getEncryptMid() {
        // The key from JniBridge is appended to the mid before EncryptUtil.encrypt, so the page
        // receives only the encrypted combined string.
        String msg = DeviceIds.getMid() + JniBridge.getInstance().getKey();
        return EncryptUtil.encrypt(msg);
    }

    @JavascriptInterface
    public String getEncryptStr(String key) {
        // Null or empty input returns "" without encryption; otherwise the same JniBridge key is
        // appended as in getEncryptMid.
        if (TextUtils.isEmpty(key)) {
            return "";
        } else {
            key += JniBridge.getInstance().getKey();
            return EncryptUtil.encrypt(key);
        }
    }

    @JavascriptInterface
    public String getEncryptDeviceId() {
        // Reads the telephony device id and encrypts it with EncryptUtil. Returns null when the
        // service is absent or an exception, such as a SecurityException for a missing permission,
        // is thrown before the id is read.
        String did = null;
        try {
            Context context = SogouApplication.getInstance();
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                did = telephonyManager.getDeviceId();
                did = EncryptUtil.encrypt(did);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return did;
    }
    
    @JavascriptInterface
    public String getAEDid() {
        // Same source as getEncryptDeviceId, but the id is wrapped as {"deviceId": id} and
        // encrypted with AesCipher instead. A null device id leaves the key out of the JSON,
        // because JSONObject.put with null removes the key.
        Context context = SogouApplication.getInstance();
        String did = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                did = telephonyManager.getDeviceId();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("deviceId", did);
                did = AesCipher.getInstance().encrypt(jsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return did;
    }

    @JavascriptInterface
    public String getChannelId() {
        // The channel is looked up with the current activity as the context.
        return DeviceIds.getChannel(activity);
    }

    @JavascriptInterface
    public String getPushClientId() {
        return PushNotifier.getClientId();
    }

    @JavascriptInterface
    public String getUmengPushDeviceToken() {
        return PushNotifier.getUmengDeviceToken();
    }

    @JavascriptInterface
    public String getMiPushRegId() {
        // Returned to the page from PushNotifier.getSecondaryClientId.
        return PushNotifier.getSecondaryClientId();
    }

    @JavascriptInterface
    public String getAppInfo4News() {
        // Collects device and app fields into one JSON string. location is added only when a saved
        // location exists. An exception on any step stops adding the remaining fields, but the
        // fields added so far are still returned.
        JSONObject jsonObject = new JSONObject();
        Context context = SogouApplication.getInstance().getApplicationContext();
        LocationHelper.LocationInfo info = LocationHelper.readSavedLocation();
        try {
            if (info != null) {
                jsonObject.put("location", info.getLongitudeLatitude());
            }
            jsonObject.put("device_id", DeviceIds.getMid());
            jsonObject.put("xid", DeviceIds.getUuid());
            jsonObject.put("imsi", DeviceIds.getSubscriberId());
            // ver is sent as a string, not as the int that getVersionCode returns.
            jsonObject.put("ver", "" + getVersionCode());
            jsonObject.put("network", DeviceIds.getNetworkType(context));
            jsonObject.put("sid", DensityUtil.getSid(context));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject.toString();

    }

    /**
     * H5日志
     * 
     * @param tag
     * @param message
     */

    @JavascriptInterface
    public void logInfo(String tag, String message) {
        // Forwards page log lines into the app log at info level under the page's tag.
        Logger.logInfo(tag, message);
    }

    /**
     * 复制文本
     * 
     * @param data
     */
    @JavascriptInterface
    public void copy(String data) {
        // Uses android.text.ClipboardManager from the application context; setText replaces the
        // clipboard content, then a fixed toast confirms the copy.
        Context context = SogouApplication.getInstance();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(data);
        Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * 用户信息
     */
    @JavascriptInterface
    public String getUserSgid() {
        // State ok with sgid and userid only when LoginHelper reports a WeChat login and a user is
        // cached. Logged in with no cached user returns "". Not logged in returns empty ids with
        // state fail.
        JSONObject jsonObject = new JSONObject();
        if (LoginHelper.getInstance().isWeixinLogin()) {
            ShareInfo cachedUser = LoginHelper.getInstance().getUserInfo();
            if (cachedUser == null) {
                return "";
            } else {
                try {
                    jsonObject.putOpt("sgid", cachedUser.getSgid());
                    jsonObject.putOpt("userid", cachedUser.getUserId());
                    jsonObject.putOpt("state", "ok");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return jsonObject.toString();
            }
        } else {
            try {
                jsonObject.putOpt("sgid", "");
                jsonObject.putOpt("userid", "");
                jsonObject.putOpt("state", "fail");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }
    }

    /**
     * get 用户信息
     * 
     * @param successCallback
     * @param failCallback
     */
    @JavascriptInterface
    public String getUserSgid(String successCallback, String failCallback) {
        // Same results as the one-argument form, but it also calls back: successCallback with the
        // JSON, or failCallback with no arguments. The case of logged in with no cached user
        // returns "" and calls neither.
        final JSONObject jsonObject = new JSONObject();
        if (LoginHelper.getInstance().isWeixinLogin()) {
            ShareInfo cachedUser = LoginHelper.getInstance().getUserInfo();
            if (cachedUser == null) {
                return "";
            } else {
                try {
                    jsonObject.putOpt("sgid", cachedUser.getSgid());
                    jsonObject.putOpt("userid", cachedUser.getUserId());
                    jsonObject.putOpt("state", "ok");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                loadUrlOnUiThread("javascript:" + successCallback + "(" + jsonObject + ")"); // 回调前端登录成功
                return jsonObject.toString();
            } 
        } else {
            try {
                jsonObject.putOpt("sgid", "");
                jsonObject.putOpt("userid", "");
                jsonObject.putOpt("state", "fail");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            loadUrlOnUiThread("javascript:" + failCallback + "()"); // 回调前端登录失败
            return jsonObject.toString();
        }
    }

    /** Bridge methods run on the JavaBridge thread, and the WebView takes calls on the UI thread only. */
    private void loadUrlOnUiThread(final String url) {
        webView.post(new Runnable() {

            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    @JavascriptInterface
    public void nextPage(int channelId) {
        SogouApplication.getInstance();
    }

    /**
     * Static, so the last value set through any bridge instance is shared across the process.
     */
    public static String curHtml = null;

    /**
     * js 调用，记录当前显示的html地址
     *
     * @param html
     */
    @JavascriptInterface
    public void setCurrentHtml(String html){
        curHtml=html;
    }

    /**
     * 获取位置信息
     * 
     * @return
     */
    @JavascriptInterface
    public String getLocation() {
        // Returns "{}" when no cached location exists; otherwise it returns latitude and longitude
        // as separate fields, unlike getAppInfo4News, which sends one combined value.
        JSONObject jsonObject = new JSONObject();
        LocationHelper.LocationInfo info;
        try {
            info = LocationHelper.getCachedLocation();
            if (info != null) {
                jsonObject.put("latitude", info.getLatitude());
                jsonObject.put("longitude", info.getLongitude());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();

    }

    /**
     * 分享页面
     * 
     * @param shareUrl
     * @param shareTitle
     * @param shareDesc
     * @param shareType
     */

    @JavascriptInterface
    public void showShareDialog(String shareUrl, String shareTitle, String shareDesc, String shareType) {

        // Only a BaseActivity host can show the share dialog. The arguments are mapped by
        // position: shareDesc goes to the image URL and shareType to the text.
        if (activity instanceof BaseActivity) {
            ShareParams shareParams = new ShareParams();
            shareParams.setTitle(shareTitle);
            shareParams.setUrl(shareUrl);
            shareParams.setImageUrl(shareDesc);
            shareParams.setText(shareType);
            shareParams.setNeedTinyUrl(true);
            ShareHelper.showShareDialogForParams((BaseActivity)activity, shareParams);
        }
    }

    @JavascriptInterface
    public void showToast(String text) {
        // Uses the application context, so the toast works even when the activity field is null.
        Toast.makeText(SogouApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void finishPage() {
        // Runs on the UI thread; the keyboard is hidden before the activity finishes.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                KeyboardUtils.hideSoftInput(activity);
                activity.finish();
            }
        });
    }

    @JavascriptInterface
    public void finishInterestedPage() {
        // On the UI thread, posts a Marker event, hides the keyboard, sets FeatureFlags.enabled
        // and opens EntryActivity on its home tab. The current activity is not finished here.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                EventBus.getDefault().post(new Marker());
                KeyboardUtils.hideSoftInput(activity);
                FeatureFlags.enabled = true;
                Intent intent = new Intent(activity, EntryActivity.class);
                intent.putExtra(EntryActivity.KEY_TAB_JUMP, EntryActivity.TAB_HOME);
                activity.startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void goToFeedback() {
        // Passes a fixed source string to the feedback screen along with the current activity.
        FeedbackActivity.startFeedbackActivity(activity, "33002");
    }

    @JavascriptInterface
    public void changeSubscribeType(String paramData, final String callback) {
        // Hosts that implement SubscribeCallback handle the action themselves with only the
        // direction and the callback. Other BaseActivity hosts build a SubscribeEntity and go
        // through SubscribeManager, and any other host does nothing. subscribeId is copied into id
        // first, so fromJson finds the id under either key.
        final boolean issub;
        final BaseActivity baseActivity;
        try {
            JSONObject jsonObj = new JSONObject(paramData);
            if (jsonObj.has("subscribeId")) {
                jsonObj.put("id", jsonObj.optString("subscribeId"));
            }
            JSONObject j2 = new JSONObject(paramData);
            // isSubscribe equal to 1 means subscribe; any other value, or a missing key (optInt
            // gives 0), means unsubscribe.
            issub = (j2.optInt("isSubscribe") == 1);

            if (activity instanceof SubscribeCallback) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ((SubscribeCallback)activity).subscribeAction(issub, callback);
                    }
                });
            } else if (activity instanceof BaseActivity) {
                final SubscribeEntity subscribeEntity = SubscribeEntity.fromJson(jsonObj);
                baseActivity = (BaseActivity)activity;
                baseActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (issub) {
                            // Both directions use the "topicaccount" source, and
                            // SubscribeResultHandler receives the WebView, the direction flag and
                            // the page callback name.
                            SubscribeManager.getInstance().subscribe(activity, subscribeEntity,
                                    "topicaccount",
                                    new SubscribeResultHandler(baseActivity, webView, true, callback));
                        } else {
                            SubscribeManager.getInstance().unsubscribe(activity, subscribeEntity,
                                    "topicaccount",
                                    new SubscribeResultHandler(baseActivity, webView, false, callback));
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets a host activity take over subscribe handling; changeSubscribeType calls it on the UI
     * thread with the requested direction and the page callback name.
     */
    public interface SubscribeCallback {
        public void subscribeAction(boolean isSubscribe, String callback);
    }

    /**
     * 打开专题
     * 
     * @param paraData
     */
    @JavascriptInterface
    public void openSubscribeDetail(String paraData) {
        // Copies subscribeId into id, opens the detail screen and marks the entity read under
        // "topicaccount". Invalid JSON does neither.
        try {
            JSONObject jsonObject = new JSONObject(paraData);
            if (jsonObject.has("subscribeId")) {
                jsonObject.put("id", jsonObject.optString("subscribeId"));
            }
            SubscribeEntity subscribeEntity = SubscribeEntity.fromJson(jsonObject);
            SubDetailActivity.gotoActivity(activity, subscribeEntity);
            SubscribeManager.getInstance().markRead(subscribeEntity, "topicaccount");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void voteClick(String voteKey, String optionId) {
        // A vote counts once per voteKey: the key is marked in NewsDao before reporting, so a
        // repeat click with the same key is ignored. An empty key is never recorded or reported.
        boolean isVoted = NewsDao.isVoted(voteKey);
        if (!TextUtils.isEmpty(voteKey) && !isVoted) {
            NewsDao.markVoted(voteKey);
            reportCommentVote(optionId);
            EventBus.getDefault().post(new Placeholder());
        }
    }

    /**
     * 上报评论投票
     *
     * @param optionId
     */
    private void reportCommentVote(String optionId) {
        // Reports only when the host is the first-level reader and holds an entity. Example:
        // options [A, B, C] with the id of B give pos 1 and the log extra "1:" followed by B's
        // description. An id that matches no option sends nothing.
        if (activity instanceof TTNewsFirstReadActivity) {
            NewsEntity entity = ((TTNewsFirstReadActivity)activity).entity;
            if (entity != null) {
                    /* 上报log */
                ArrayList<VoteOption> votes = entity.getVoteOptions();
                VoteOption vote = null;
                int pos = -1;
                for (int i = 0; i < votes.size(); i++) {
                    if (votes.get(i).getOptionId().equals(optionId)) {
                        pos = i;
                        vote = votes.get(i);
                        break;
                    }
                }

                if (vote != null) {
                    LogUploader.sendLogWithExtra("4", "10", pos + ":" + vote.getOptionDesc());
                        /* 上报投票结果 */
                    NewsActionReporter.reportVote(activity, entity, optionId, 9);
                }
            }
        }
    }

    /**
     * Main-looper handler. msgLogin messages carry method and type in their Bundle and go to
     * loginWithType. The result codes choose a toast and a boolean, then call page function
     * p.first with that boolean and p.second. For those codes msg.obj must be a Pair2.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            boolean result = false;
            Pair2 p = (Pair2)msg.obj;
            SogouApplication app = SogouApplication.getInstance();
            switch (msg.what) {
                case resultOk:
                    result = true;
                    break;
                case resultSubFailed:
                    ToastUtil.show(app, R.string.sub_failed);
                    result = false;
                    break;
                case resultSubOk:
                    result = true;
                    break;
                case resultUnsubFailed:
                    ToastUtil.show(app, R.string.unsub_failed);
                    result = false;
                    break;
                // Nothing is assigned here, so result keeps its initial false.
                case resultExceedLimit:
                    ToastUtil.show(app, R.string.exceed_limit);
                    break;
                case msgLogin:
                    String method = msg.getData().getString("method");
                    String type = msg.getData().getString("type");
                    loginWithType(method, type);
                    // Returns so that the page callback below is skipped; login messages carry no
                    // Pair2.
                    return;
            }
            // Example: with p.first "onSub", result true and p.second "42", this loads
            // javascript:onSub(true,"42").
            webView.loadUrl("javascript:" + p.first + "(" + result + ",\"" + p.second + "\")");
        }
    };

    /**
     * Turns a platform's share result into a page call: completion calls callbackName(true), while
     * error, cancel and exception call it with false. Toasts appear only when the activity field,
     * read at callback time, is non-null.
     */
    public class ShareListener implements PlatformActionListener {

        String callbackName = "";

        public ShareListener(String callback) {
            callbackName = callback;
        }

        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
            if (JsInvoker.this.activity != null) {
            	ToastUtil.show(JsInvoker.this.activity, R.string.share_success);
            }
            loadUrlOnUiThread("javascript:" + callbackName + "(true)");
        }

        @Override
        public void onError(Platform platform, int action, int errorCode, String message) {
            if (JsInvoker.this.activity != null) {
            	ToastUtil.show(JsInvoker.this.activity, R.string.share_fail);
            }
            loadUrlOnUiThread("javascript:" + callbackName + "(false)");
        }

        @Override
        public void onCancel(Platform platform, int action) {
            // A cancel is shown to the user and reported to the page the same way as a failure.
            if (JsInvoker.this.activity != null) {
            	ToastUtil.show(JsInvoker.this.activity, R.string.share_fail);
            }
            loadUrlOnUiThread("javascript:" + callbackName + "(false)");
        }

        /**
         * Selection produces no toast and no page callback.
         */
        @Override
        public void onSelected(Platform platform, int action) {
        }

        @Override
        public void onException(Platform platform, int action, Throwable t) {
            if (JsInvoker.this.activity != null) {
            	ToastUtil.show(JsInvoker.this.activity, R.string.share_fail);
            }
            loadUrlOnUiThread("javascript:" + callbackName + "(false)");
        }
    }
}

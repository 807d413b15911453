package com.evrovan.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.evrovan.app.SogouApplication;
import com.evrovan.event.Marker;
import com.evrovan.event.Placeholder;
import com.evrovan.log.DeviceIds;
import com.evrovan.log.LocationHelper;
import com.evrovan.log.ViewUtils;
import com.evrovan.share.LoginHelper;
import com.evrovan.share.ShareDialog;
import com.evrovan.ttnews.AppRun;
import com.evrovan.ttnews.BrowserActivity;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.entry.EntryActivity;
import com.evrovan.ttnews.push.PushNotifier;
import com.evrovan.ttnews.profile.FeedbackActivity;
import com.evrovan.weixintopic.FeatureFlags;
import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.read.PicNewsReadActivity;
import com.evrovan.weixintopic.read.TTNewsFirstReadActivity;
import com.evrovan.weixintopic.read.TTNewsSecondReadActivity;
import com.evrovan.weixintopic.read.cache.NewsDao;
import com.evrovan.weixintopic.read.entity.FeedItem;
import com.evrovan.weixintopic.read.entity.NewsEntity;
import com.evrovan.weixintopic.sub.SubDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import standin.StandInRunner;
import standin.StandInServer;

/** The "JSInvoker" bridge, called the way a page calls it: on the object the page's web view carries. */
@RunWith(StandInRunner.class)
public class JsInvokerTest {

    /**
     * The page every test's browser opens; the share tests also pass it as the url to share.
     */
    private static final String PAGE = "http://m.portal.example/h5/act1.html";
    private static final String ARTICLE = "{\"title\":\"新一代量子计算原型机亮相\",\"type\":3,\"link\":\"http://m.portal.example/a/1.html\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private BrowserActivity browser;
    private WebView web;
    private JsInvoker page;
    /**
     * Filled only between EventBus register and unregister calls, so a test reads it after
     * registering.
     */
    private final List<Object> posted = new ArrayList<>();
    /**
     * Holds the active network saved by offline(true) so offline(false) can put it back; calling
     * offline(false) first would set it to null.
     */
    private NetworkInfo network;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // Each test starts signed out, which the login test needs for its first, failing sgid
        // call.
        LoginHelper.getInstance().logout(app);
        ReflectionHelpers.setStaticField(ViewUtils.class, "lastClickTime", 0L); // the reader ignores an open within 1 s of the last
        Activity feed = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // openUrl starts the browser from the plain activity; the intent it leaves there, with
        // title and url, is the one the browser is then built from.
        BrowserActivity.openUrl(feed, "活动", PAGE, -1);
        browser = Robolectric.buildActivity(BrowserActivity.class, shadowOf(feed).getNextStartedActivity()).setup().get();
        web = browser.findViewById(R.id.webview);
        // The same object a script in the page reaches as JSInvoker, so calling it here takes the
        // page's path without the JavaScript.
        page = (JsInvoker) shadowOf(web).getJavascriptInterface("JSInvoker");
    }

    @Subscribe
    public void on(Marker event) {
        posted.add(event);
    }

    @Subscribe
    public void on(Placeholder event) {
        posted.add(event);
    }

    private Intent started() {
        // Idling first runs work the bridge posted to the main thread, so the intent it starts is
        // there to read; getNextStartedActivity also removes it, so each call returns the next
        // one.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(browser).getNextStartedActivity();
    }

    private void offline(boolean off) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (off) {
            // Only the off switch saves the current network, before it is replaced by null.
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(off ? null : network);
    }

    // ---- the jobs ----

    @Test
    public void pageOpensArticlesPicturesPagesAccountsFeedbackAndOtherApps() throws Exception {
        page.openWeixinNews(ARTICLE);
        Intent reader = started();
        assertEquals(TTNewsFirstReadActivity.class.getName(), reader.getComponent().getClassName());
        // openWeixinNews opens the first reader with a from value of 5; the weixin_ variant below
        // differs in giving 6.
        assertEquals(5, reader.getIntExtra(TTNewsFirstReadActivity.KEY_FROM, 0));
        // Cleared again, as the second open follows the first within a second.
        ReflectionHelpers.setStaticField(ViewUtils.class, "lastClickTime", 0L);
        page.weixin_openWeixinNews(ARTICLE);
        assertEquals(6, started().getIntExtra(TTNewsFirstReadActivity.KEY_FROM, 0));

        page.openPictureNews("{\"title\":\"组图：航拍冬日雪乡\",\"type\":6,\"link\":\"http://m.portal.example/a/9.html\"}");
        Intent pictures = started();
        assertEquals(PicNewsReadActivity.class.getName(), pictures.getComponent().getClassName());
        // A picture article opens the picture reader instead, with a from value of 10.
        assertEquals(10, pictures.getIntExtra(PicNewsReadActivity.KEY_FROM, 0));

        page.weixin_openUrl("http://m.portal.example/a/3.html");
        // weixin_openUrl passes the url on unchanged as the "url" extra.
        assertEquals("http://m.portal.example/a/3.html", started().getStringExtra("url"));
        page.openArticleDeatail("acc1");
        Intent account = started();
        assertEquals(TTNewsSecondReadActivity.class.getName(), account.getComponent().getClassName());
        // openArticleDeatail puts the id into the account page's address as its openid parameter.
        assertEquals("http://portal.example/gzhwap?openid=acc1", account.getStringExtra("url"));

        // Counted first so the wait below needs a request made after this point.
        int tracks = StandInServer.received("/user/track").size();
        page.openSubscribeDetail("{\"subscribeId\":\"acc1\",\"name\":\"科技前沿\"}");
        Intent detail = started();
        assertEquals(SubDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Building the started detail screen is what sends the track request.
        Robolectric.buildActivity(SubDetailActivity.class, detail).setup();
        AppRun.runUntil(() -> StandInServer.received("/user/track").size() > tracks); // marked read

        page.goToFeedback();
        Intent feedback = started();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        // The feedback address carries a fixed entry type and an empty url parameter.
        assertEquals("http://feedback.example/wxpage/ttnews_feedback.html?entrytype=33002&url=", feedback.getStringExtra("key.open.url"));

        page.startModConfig();
        assertEquals(Settings.ACTION_SETTINGS, started().getAction());
        page.openWeChatApp();
        // This intent is started from the application rather than the browser, so it is read from
        // the application's shadow; it names the launcher class of the com.tencent.mm package.
        Intent wechat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", wechat.getComponent().getPackageName());
        assertEquals("com.tencent.mm.ui.LauncherUI", wechat.getComponent().getClassName());
    }

    @Test
    public void infoCallsAnswerWithTheDeviceTheAppAndTheLocation() throws Exception {
        // Each getter must answer with the value the app's own source gives, so a change on either
        // side shows up here.
        assertEquals(SogouApplication.VERSION_CODE, page.getVersionCode());
        assertEquals(SogouApplication.VERSION_NAME, page.getVersionName());
        assertEquals("Android" + Build.VERSION.RELEASE, page.getSystemInfo());
        assertEquals(Build.MODEL, page.getPhoneModel());
        assertEquals(DeviceIds.getMid(), page.getMid());
        assertEquals(DeviceIds.getUuid(), page.getXid());
        assertEquals(DeviceIds.getChannel(browser), page.getChannelId());
        assertEquals(PushNotifier.getClientId(), page.getPushClientId());
        assertEquals(PushNotifier.getSecondaryClientId(), page.getMiPushRegId());
        assertEquals("", page.getEncryptStr(""));
        assertEquals("", page.getEncryptMid()); // the key it would encrypt with is absent

        // no position yet: the location is asked for, and the page gets what is known
        assertEquals("{}", page.getLocation());
        // getAppInfo4News answers JSON, and with no position known it has no location key at all.
        JSONObject info = new JSONObject(page.getAppInfo4News());
        assertEquals(DeviceIds.getMid(), info.getString("device_id"));
        assertEquals(String.valueOf(SogouApplication.VERSION_CODE), info.getString("ver"));
        assertFalse(info.has("location"));

        // After locating, the location answers 39.9 and 116.4, and the app info carries the saved
        // location in its longitude-latitude form plus the xid.
        AppRun.locate();
        page.getLocation();
        JSONObject location = new JSONObject(page.getLocation());
        assertEquals(39.9, location.getDouble("latitude"), 1e-6);
        assertEquals(116.4, location.getDouble("longitude"), 1e-6);
        info = new JSONObject(page.getAppInfo4News());
        assertEquals(LocationHelper.readSavedLocation().getLongitudeLatitude(), info.getString("location"));
        assertEquals(DeviceIds.getUuid(), info.getString("xid"));

        // hasNetwork follows the active network: false after offline(true), true again once it is
        // restored.
        assertTrue(page.hasNetwork());
        offline(true);
        assertFalse(page.hasNetwork());
        offline(false);
    }

    @Test
    public void shareCallsGoToThePlatformThePageNames() throws Exception {
        // Only this package is installed, so the QQ and Weibo checks must answer false.
        AppRun.install("com.tencent.mm");
        assertTrue(page.isWeixinInstalled());
        assertFalse(page.isQQInstalled());
        assertFalse(page.isWeiboInstalled());

        page.shareToWeixin(PAGE, "新年阅读季", "读文章赢好礼", "", false);
        // A one-element array lets the lambda keep the intent it takes; getNextStartedActivity
        // removes what it returns, so a second call would not see it again.
        Intent[] sent = new Intent[1];
        // The send intent comes after background work, so the test runs the app until one appears.
        AppRun.runUntil(() -> (sent[0] = shadowOf(browser).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, sent[0].getAction());
        assertEquals("com.tencent.mm", sent[0].getPackage());
        // The text is title, description and a link, each on its own line, the link being on a
        // different host than PAGE.
        assertTrue(sent[0].getStringExtra(Intent.EXTRA_TEXT).startsWith("新年阅读季\n读文章赢好礼\nhttp://tiny.example/"));

        page.shareToQQ("{\"url\":\"" + PAGE + "\",\"title\":\"新年阅读季\"}", "onShared");
        // With the app not installed, each share call shows an install prompt toast.
        assertEquals("请先安装QQ客户端", ShadowToast.getTextOfLatestToast());
        page.shareToWeibo("{\"url\":\"" + PAGE + "\",\"title\":\"新年阅读季\"}", "onShared");
        assertEquals("请先安装新浪微博客户端", ShadowToast.getTextOfLatestToast());
        // With no active network the Qzone share answers with the network-unavailable toast.
        offline(true);
        page.shareToQzone("{\"url\":\"" + PAGE + "\"}");
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
        offline(false);

        page.showShareDialog(PAGE, "新年阅读季", "", "");
        // showShareDialog opens a ShareDialog that is showing right away, without idling.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shareWithACallbackTellsThePageTheResult() throws Exception {
        AppRun.install("com.tencent.mm");
        // The single-JSON form picks the target app with to_app and names a callback; after the
        // send intent and an idle, the bridge toasts success and calls the callback with true
        // through a javascript: URL.
        page.shareToWeixin("{\"to_app\":1,\"url\":\"" + PAGE + "\",\"title\":\"新年阅读季\"}", "onShared");
        AppRun.runUntil(() -> shadowOf(browser).getNextStartedActivity() != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:onShared(true)", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void loginCallsSignInAndAnswerThePage() throws Exception {
        // Signed out, the two-callback form calls the second one with no arguments, and the
        // no-argument form answers JSON with state "fail".
        page.getUserSgid("onUser", "onNoUser");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onNoUser()", shadowOf(web).getLastLoadedUrl());
        assertEquals("fail", new JSONObject(page.getUserSgid()).getString("state"));

        page.login("onLogin"); // WeChat, not installed
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("您还没有安装微信客户端", ShadowToast.getTextOfLatestToast());
        assertFalse(LoginHelper.getInstance().isWeixinLogin());
        page.login("onLogin", "weibo"); // no such sign-in: nothing happens
        shadowOf(Looper.getMainLooper()).idle();

        page.login("onLogin", "sogou");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LoginHelper.getInstance().isWeixinLogin());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        String sgid = LoginHelper.getInstance().getUserInfo().getSgid();
        String userid = LoginHelper.getInstance().getUserInfo().getUserId();
        // Compared as a string, so the bridge must emit sgid, userid and state in this order and
        // with no spaces.
        String user = "{\"sgid\":\"" + sgid + "\",\"userid\":\"" + userid + "\",\"state\":\"ok\"}";
        assertEquals("javascript:onLogin(" + user + ")", shadowOf(web).getLastLoadedUrl());
        assertEquals(user, page.getUserSgid());
        // sendUserSgid both returns the user JSON and, once the looper idles, passes it to the
        // named callback.
        assertEquals(user, page.sendUserSgid("onUser"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onUser(" + user + ")", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pageCopiesToastsRefreshesRemembersItsHtmlAndCloses() throws Exception {
        // copy puts the text on the clipboard and confirms with a toast.
        page.copy("会员码 8848");
        assertEquals("会员码 8848", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        page.showToast("已报名");
        assertEquals("已报名", ShadowToast.getTextOfLatestToast());
        page.setCurrentHtml("http://m.portal.example/h5/act1.html#rules");
        // curHtml is a static field, so the value is kept on the class, not on this page's object.
        assertEquals("http://m.portal.example/h5/act1.html#rules", JsInvoker.curHtml);

        // With a back entry available, refresh leads to a goBack on the web view.
        shadowOf(web).setCanGoBack(true);
        page.refresh();
        page.refresh(); // within 300 ms: ignored
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // Registered just around finishInterestedPage, so only the events posted by then land in
        // posted.
        EventBus.getDefault().register(this);
        page.finishInterestedPage();
        Intent home = started();
        EventBus.getDefault().unregister(this);
        // It goes to the entry screen's tab 0, switches FeatureFlags.enabled on and posts a Marker
        // as the first event.
        assertEquals(EntryActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(0, home.getIntExtra(EntryActivity.KEY_TAB_JUMP, -1));
        assertTrue(FeatureFlags.enabled);
        assertTrue(posted.get(0) instanceof Marker);

        page.finishPage();
        shadowOf(Looper.getMainLooper()).idle();
        // finishPage ends the browser once the main looper has run.
        assertTrue(browser.isFinishing());
    }

    // ---- the rules ----

    @Test
    public void aVoteOnAnArticleCountsOnceAndIsReportedWithItsOption() throws Exception {
        // Starts the app anew and launches it to the feed, then picks from the stored recommend
        // feed the last item that carries vote options.
        AppRun.fresh();
        EntryActivity entry = AppRun.launchToFeed();
        NewsEntity voting = null;
        for (FeedItem item : NewsDao.loadNews(ChannelEntity.createRecommend(), "")) { // the feed as stored
            if (item instanceof NewsEntity && ((NewsEntity) item).getVoteOptions() != null) {
                voting = (NewsEntity) item;
            }
        }
        int opened = StandInServer.received("/user/track").size();
        ReflectionHelpers.setStaticField(ViewUtils.class, "lastClickTime", 0L);
        TTNewsFirstReadActivity.gotoActivity(entry, voting, TTNewsFirstReadActivity.FROM_WEIXIN_TOPIC); // what a tap on the vote card does
        AppRun.runUntil(() -> StandInServer.received("/user/track").size() > opened); // the opening counted
        // The reader was started for result by the entry screen, so its intent is read with
        // getNextStartedActivityForResult.
        TTNewsFirstReadActivity reader = Robolectric.buildActivity(TTNewsFirstReadActivity.class,
                shadowOf(entry).getNextStartedActivityForResult().intent).setup().get();
        View list = reader.findViewById(R.id.weixinread_webview_list);
        // The article's web view is added to the list later, so the test waits for it before
        // taking its bridge object.
        AppRun.runUntil(() -> list.findViewById(R.id.webview) != null);
        JsInvoker article = (JsInvoker) shadowOf((WebView) list.findViewById(R.id.webview)).getJavascriptInterface("JSInvoker");
        // The article's link is the key under which the vote is stored.
        String vote = voting.link;
        assertFalse(NewsDao.isVoted(vote));
        int tracks = StandInServer.received("/user/track").size();
        EventBus.getDefault().register(this);

        article.voteClick(vote, "1");
        // The vote is marked as stored at once, before the track request it sends has been seen.
        assertTrue(NewsDao.isVoted(vote));
        AppRun.runUntil(() -> StandInServer.received("/user/track").size() > tracks);
        // A second vote on the same article with another option must not count again.
        article.voteClick(vote, "2");
        EventBus.getDefault().unregister(this);
        // Across both clicks just one event arrives, a Placeholder.
        assertEquals(1, posted.size());
        assertTrue(posted.get(0) instanceof Placeholder);
    }
}

/*
 * Opens each reader the way the app does, and checks what it shows and sends. A static launcher
 * starts an intent from the feed or application; the test takes that intent from the shadow and
 * builds the activity with Robolectric. The page's side is acted out by calling the JsInvoker
 * bridge or the web view's client directly. Outcomes are read back from shadows and from
 * StandInServer: loaded URLs, item view types of the reading list, dialogs, popups, toasts,
 * broadcasts, log lines and requests received per path. setUp turns every reading-page module on
 * for all links; modules can narrow them again.
 */
package com.evrovan.weixintopic.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evrovan.app.SogouPreferences;
import com.evrovan.base.BaseActivity;
import com.evrovan.base.JsInvoker;
import com.evrovan.download.DownloadManager;
import com.evrovan.log.ViewUtils;
import com.evrovan.ttnews.AppRun;
import com.evrovan.ttnews.BrowserActivity;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.entry.EntryActivity;
import com.evrovan.ttnews.profile.FeedbackActivity;
import com.evrovan.weixintopic.channel.AuxiliaryModuleConfig;
import com.evrovan.weixintopic.fav.FavoriteNewsDao;
import com.evrovan.weixintopic.read.entity.NewsEntity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInRunner;
import standin.StandInServer;

/** The readers (article, second-level page, picture readers) through the app's own classes, against the stand-in server. */
@RunWith(StandInRunner.class)
public class ReaderTest {

    /**
     * Every article link starts with this prefix, so listing it turns a module on for all
     * articles.
     */
    private static final String ALL = "http://m.portal.example/";
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity feed;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // The JSON maps each module name to a list of URL prefixes.
        modules("{\"comment\":[\"" + ALL + "\"],\"relate_article\":[\"" + ALL + "\"],\"relate_tag\":[\"" + ALL
                + "\"],\"share\":[\"" + ALL + "\"]}");
        // A plain BaseActivity stands as the feed whose shadow records the readers it starts.
        feed = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    // ---- the jobs ----

    @Test
    public void articleReaderShowsThePageItsModulesAndReportsTheReadingOnClose() throws Exception {
        NewsEntity article = article(1);
        // Taken before opening, so the elapsed seconds at close bound the reported reading time
        // from above.
        long opened = System.currentTimeMillis();
        ActivityController<TTNewsFirstReadActivity> reader = openReader(article);
        RecyclerView list = reader.get().findViewById(R.id.weixinread_webview_list);
        AppRun.runServicesUntil(() -> loaded(list));
        WebView page = list.findViewById(R.id.webview);
        assertEquals(article.link, shadowOf(page).getLastLoadedUrl());
        // share row, related articles (same channel), the account, the inline comments
        List<Integer> types = types(list);
        // The item at index 1 must be the share row.
        assertEquals(-10, (int) types.get(1));
        assertTrue(types.contains(2) && types.contains(-4) && types.contains(-7));

        Thread.sleep(2000); // read for a few seconds (the reader times it by the wall clock)
        // Counted before closing, so the wait below passes only on a track request the close
        // sends.
        int tracks = StandInServer.received("/user/track").size();
        reader.pause().stop().destroy();
        // Integer division truncates; for example, opening at 0.3 s and closing at 2.4 s gives
        // read = 2, so the report must be exactly 2.
        long read = (System.currentTimeMillis() - opened) / 1000;
        AppRun.runServicesUntil(() -> StandInServer.received("/user/track").size() > tracks);
        // The reading time appears as the first readtime event logged under that analytics tag.
        String sent = ShadowLog.getLogsForTag("MobclickAgent").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("event weixin_read_readtime ")).findFirst().get();
        // The number after the last '=' is the reported seconds.
        long seconds = Long.parseLong(sent.substring(sent.lastIndexOf('=') + 1));
        assertTrue(sent, seconds >= 2 && seconds <= read);
    }

    @Test
    public void secondLevelPageFromPushRewritesVideoLinksWalksBackAndReturnsToTheEntry() throws Exception {
        String url = "http://m.portal.example/a/3.html?vid=old&x=1";
        TTNewsSecondReadActivity.gotoActivity(app, url, TTNewsSecondReadActivity.FROM_PUSH, true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<TTNewsSecondReadActivity> page = Robolectric.buildActivity(TTNewsSecondReadActivity.class, intent).setup();
        WebView web = page.get().findViewById(R.id.webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // Returning true means the reader handles the video link itself instead of loading it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tenvideo2://play?video_id=v42&from=page"));
        // The page is reloaded with its vid parameter set to the link's video_id (old becomes
        // v42), and other parameters such as x=1 are kept.
        assertEquals("http://m.portal.example/a/3.html?vid=v42&x=1", shadowOf(web).getLastLoadedUrl());

        shadowOf(web).setCanGoBack(true);
        page.get().findViewById(R.id.back_second).performClick();
        // While the web view can go back, the back button walks the page history and the reader
        // stays open.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.get().isFinishing());
        shadowOf(web).setCanGoBack(false);
        page.get().findViewById(R.id.back_second).performClick();
        assertTrue(page.get().isFinishing());
        // Once there is no history, the reader finishes and, since it came from a push, starts the
        // entry activity.
        assertEquals(EntryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pictureReaderAnswersThePageAndSavesAPicture() throws Exception {
        NewsEntity pictures = article(9);
        PicNewsReadActivity.gotoPicNewsReadActivity(feed, pictures, 2, 2);
        PicNewsReadActivity reader = Robolectric.buildActivity(PicNewsReadActivity.class,
                shadowOf(feed).getNextStartedActivity()).setup().get();
        WebView web = reader.findViewById(R.id.webView);
        // The loaded link gains a group_index query, here 3.
        assertEquals(pictures.link + "?group_index=3", shadowOf(web).getLastLoadedUrl());
        JsInvoker page = (JsInvoker) shadowOf(web).getJavascriptInterface("JSInvoker");

        page.fullScreen(true);
        idle();
        // INVISIBLE, not GONE: the bars are hidden but keep their place in the layout.
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.ll_bottom_bar).getVisibility());
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.weixin_pic_news_titlebar_container).getVisibility());
        JSONObject bars = new JSONObject(page.getTabbarHeight());
        // The bridge answers with a JSON object whose top and bottom heights are both positive.
        assertTrue(bars.getDouble("topHeight") > 0 && bars.getDouble("bottomHeight") > 0);

        String picture = pictures.imageList.get(1);
        page.longTouch(new JSONObject().put("picUrl", picture).put("pageUrl", pictures.link)
                .put("risUrl", "http://m.portal.example/web/searchList.jsp?keyword=x").toString());
        // A long press on a picture opens a menu dialog; the latest dialog is that menu.
        View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(AppRun.text(menu, "来源"));
        assertNotNull(AppRun.text(menu, "识图"));
        // External storage is reported mounted so saving the picture can go ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null); // made with an earlier test's app
        // StandInServer records requests by path, so the image host is stripped to get the path
        // the download requests.
        String path = picture.substring("http://images.example".length());
        int saved = StandInServer.received(path).size();
        AppRun.tapText(menu, reader.getString(R.string.weixin_save_pic));
        // The save is confirmed by the server receiving one more request for the picture.
        AppRun.runServicesUntil(() -> StandInServer.received(path).size() > saved);

        page.weixin_openImageList(new JSONObject().put("index", 1).put("array", new JSONArray(pictures.imageList)).toString());
        idle();
        // Opening the image list starts ImageDetailActivity, built here from the reader's recorded
        // start.
        Activity images = Robolectric.buildActivity(ImageDetailActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        // The pager is taken as the first child of the content view.
        ViewPager pager = (ViewPager) ((ViewGroup) images.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(pictures.imageList.size(), pager.getAdapter().getCount());
        // The pager holds every picture and opens on the index the page asked for.
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void pictureReaderMenuOpensTheReportAndFeedbackPages() throws Exception {
        PicNewsReadActivity.gotoPicNewsReadActivity(feed, article(10), 2);
        PicNewsReadActivity reader = Robolectric.buildActivity(PicNewsReadActivity.class,
                shadowOf(feed).getNextStartedActivity()).setup().get();
        menu(reader, reader.getString(R.string.weixin_warning));
        Intent report = shadowOf(reader).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), report.getComponent().getClassName());
        menu(reader, reader.getString(R.string.weixin_report_email));
        Intent feedback = shadowOf(reader).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        // The feedback page's URL carries the article link percent-encoded in its url parameter.
        assertEquals("http://news-portal.example/wxpage/ttnews_feedback.html?entrytype=39&url=http%3A%2F%2Fm.portal.example%2Fa%2F10.html",
                feedback.getStringExtra("key.open.url"));
    }

    // ---- the rules ----

    @Test
    public void readingPageModulesFollowTheConfiguredUrlPrefixes() throws Exception {
        modules("{\"comment\":[\"http://m.portal.example/a/\"],\"share\":[\"http://m.portal.example/a/1\",\"http://m.portal.example/a/7\"]}");
        // modules nulled the singleton, so getInstance reads the JSON just stored.
        AuxiliaryModuleConfig config = AuxiliaryModuleConfig.getInstance();
        // Matching is by prefix: a/12.html starts with a/1, so share is on, while a/2.html matches
        // neither share prefix.
        assertTrue(config.isShare("http://m.portal.example/a/12.html"));
        assertFalse(config.isShare("http://m.portal.example/a/2.html"));
        // The a/ prefix puts comments on for every article, and relate_article is absent from this
        // JSON, so it is off for all links.
        assertTrue(config.isComment("http://m.portal.example/a/2.html"));
        assertFalse(config.isRelateArticle("http://m.portal.example/a/1.html"));

        RecyclerView list = openReader(article(2)).get().findViewById(R.id.weixinread_webview_list);
        AppRun.runServicesUntil(() -> loaded(list));
        // Article 2 has no share prefix, so its list has no share row.
        assertFalse(types(list).contains(-10));
        assertFalse(types(list).contains(2));
        // a video page always gets related articles and comments; its share row stays in the player
        RecyclerView video = openReader(article(7)).get().findViewById(R.id.weixinread_webview_list);
        AppRun.runServicesUntil(() -> loaded(video));
        assertEquals(-11, (int) types(video).get(0));
        assertFalse(types(video).contains(-10));
        assertEquals(-2, (int) types(video).get(1));
        assertTrue(types(video).get(2) != -2);
    }

    @Test
    public void favouriteIsAddedOnceWithTheFirstUseAlertThenRemovedAndTheListIsTold() throws Exception {
        NewsEntity article = article(1);
        // Removing the favourite and clearing the alert flag make the first click below a first
        // use.
        FavoriteNewsDao.removeFavorite(app, article.link);
        SogouPreferences.getInstance().setCollectAlertShowed(false);
        TTNewsFirstReadActivity reader = openReader(article).get();
        View collect = reader.findViewById(R.id.collect);

        collect.performClick();
        assertTrue(FavoriteNewsDao.isSaved(app, article.link));
        assertTrue(collect.isSelected());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The favourites list is told by broadcast; key.action is 1 after an add.
        assertEquals(1, favourListAction());

        collect.performClick();
        assertFalse(FavoriteNewsDao.isSaved(app, article.link));
        // After a removal the same broadcast carries key.action 2.
        assertEquals(2, favourListAction());
        int toasts = ShadowToast.shownToastCount();
        collect.performClick();
        assertTrue(FavoriteNewsDao.isSaved(app, article.link));
        // With the first-use alert already shown, the third click confirms the add with exactly
        // one toast.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notInterestedHandsTheLinkBackToTheFeed() throws Exception {
        NewsEntity article = article(3);
        TTNewsFirstReadActivity reader = openReader(article).get();
        menu(reader, reader.getString(R.string.weixin_no_like_title));
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        // The feed receives the link as a one-element list under intent_news_link.
        ArrayList<String> links = shadowOf(reader).getResultIntent().getStringArrayListExtra("intent_news_link");
        assertEquals(1, links.size());
        assertEquals(article.link, links.get(0));
    }

    @Test
    public void pictureReaderWithoutAnArticleJustCloses() {
        // finish() in onCreate: Android goes on to onDestroy only
        ActivityController<PicNewsReadActivity> reader = Robolectric.buildActivity(PicNewsReadActivity.class,
                new Intent(app, PicNewsReadActivity.class)).create();
        // create() alone runs onCreate, which already finishes for an intent without an article;
        // destroy is the only step left.
        assertTrue(reader.get().isFinishing());
        reader.destroy();
    }

    // ---- helpers ----

    /** The article of data.json whose link is http://m.portal.example/a/n.html, parsed as the feed's is. */
    private static NewsEntity article(int n) throws Exception {
        // The file is read and parsed again on each call, relative to the working directory.
        JSONArray articles = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")),
                StandardCharsets.UTF_8)).getJSONArray("articles");
        for (int i = 0; i < articles.length(); i++) {
            JSONObject a = articles.getJSONObject(i);
            if (a.getString("link").equals("http://m.portal.example/a/" + n + ".html")) {
                return NewsEntity.fromJson(a);
            }
        }
        // An unknown n fails the test instead of returning null.
        throw new AssertionError("no article " + n);
    }

    /** A tap on a feed row: the reader the feed starts, built. */
    private ActivityController<TTNewsFirstReadActivity> openReader(NewsEntity article) throws Exception {
        // Resetting the static last-click time lets the click guard accept the next open, even
        // when a test opens two readers one after another.
        ReflectionHelpers.setStaticField(ViewUtils.class, "lastClickTime", 0L); // taps a second apart
        TTNewsFirstReadActivity.gotoActivity(feed, article, TTNewsFirstReadActivity.FROM_WEIXIN_TOPIC, 0, null, 2);
        // The reader is started for a result, so the intent is taken from the for-result queue.
        Intent intent = shadowOf(feed).getNextStartedActivityForResult().intent;
        ActivityController<TTNewsFirstReadActivity> reader = Robolectric.buildActivity(TTNewsFirstReadActivity.class, intent).setup();
        // Lets 50 ms of posted main-thread work run after setup.
        idle();
        return reader;
    }

    /** The reading-page modules as the config fetch stores them. */
    private static void modules(String json) {
        SogouPreferences.getInstance().setString("weixin_feed_auxiliary_modules", json);
        // Nulling the singleton makes the next getInstance read the preference just written.
        ReflectionHelpers.setStaticField(AuxiliaryModuleConfig.class, "instance", null);
    }

    private static List<Integer> types(RecyclerView list) {
        List<Integer> types = new ArrayList<>();
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // A list with no adapter yields an empty list of types.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            types.add(adapter.getItemViewType(i));
        }
        return types;
    }

    /** The related data has come: the comment rows (or the empty one) are in. */
    private static boolean loaded(RecyclerView list) {
        // Either -7 or -8 in the types counts as the related data having arrived.
        return types(list).contains(-7) || types(list).contains(-8);
    }

    private int favourListAction() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = null;
        // Only the last broadcast with the favourites action counts; earlier ones in the same test
        // are passed over.
        for (Intent i : sent) {
            if ("action.refresh.favor.data".equals(i.getAction())) {
                last = i;
            }
        }
        assertNotNull(last);
        // An action broadcast without key.action reads as 0.
        return last.getIntExtra("key.action", 0);
    }

    /** Opens the reader's "more" menu and taps the entry with this title. */
    private static void menu(Activity reader, String title) {
        reader.findViewById(R.id.set).performClick();
        // The more menu is a popup window, not a dialog, so the tap goes to the latest popup's
        // content.
        AppRun.tapText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), title);
    }

    private static void idle() {
        // Moves the main looper's clock 50 ms and runs the tasks that come due.
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
    }
}

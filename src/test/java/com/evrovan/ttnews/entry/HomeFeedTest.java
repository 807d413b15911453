/*
 * Drives the launched main screen through Robolectric under StandInRunner and checks it against
 * the requests StandInServer recorded and the rows the DAOs stored. It covers the home feed, the
 * channel manager, the remote config, tab jumps and the app-card downloads. setUp gives each test
 * a fresh app launched to the feed. Tests then act on real views by tapping, sending touch events
 * or calling adapter methods, and poll with AppRun.runUntil until the screen or the request log
 * reaches the expected state. Helpers find the recommend page's list, the cells of the channel
 * manager and the latest request for a path, and drawUntil draws frames so view animations advance
 * while polling.
 */
package com.evrovan.ttnews.entry;

import static com.evrovan.download.DownloadFixture.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.app.SogouPreferences;
import com.evrovan.base.db.HotActivityDao;
import com.evrovan.download.DownloadFixture;
import com.evrovan.download.DownloadManager;
import com.evrovan.ttnews.AppRun;
import com.evrovan.ttnews.R;
import com.evrovan.weixintopic.channel.ChannelDao;
import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.channel.ChannelTable;
import com.evrovan.weixintopic.channel.ChannelView;
import com.evrovan.weixintopic.read.NewsFragment;
import com.evrovan.weixintopic.read.TTNewsFirstReadActivity;
import com.evrovan.weixintopic.read.adapter.NewsAdapter;
import com.evrovan.weixintopic.read.cache.ChannelCacheManager;
import com.evrovan.weixintopic.read.cache.NewsDao;
import com.evrovan.weixintopic.read.entity.FeedItem;
import com.evrovan.weixintopic.read.entity.NewsEntity;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.github.jdsjlzx.view.LoadingFooter;
import com.video.player.VideoPlayState;
import com.video.player.VideoPlayerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInRunner;
import standin.StandInServer;

/** The home feed as the app joins it: EntryActivity, EntryFragment, the channel pages, against the stand-in. */
@RunWith(StandInRunner.class)
@Config(qualifiers = "h640dp")
public class HomeFeedTest {

    /**
     * Set in setUp and again wherever a test relaunches; screen is its decor view, the root most
     * text lookups search, so the two must be reassigned together.
     */
    private EntryActivity entry;
    private View screen;

    @Before
    public void setUp() throws Exception {
        // App state is cleared before the launch, so each test starts from an empty store and
        // launchToFeed returns an activity that already shows the feed.
        AppRun.fresh();
        entry = AppRun.launchToFeed();
        screen = entry.getWindow().getDecorView();
    }

    @Test
    public void theFeedComesStoredRefreshesAndPagesToItsEnd() throws Exception {
        // The first homepage request after the fresh launch must carry end_stream_id -1. By then
        // the channel table holds ten channels and the recommend channel's newest stored stream id
        // is 120, the value the next pull sends.
        assertEquals("-1", StandInServer.received("/user/homepage").get(0).params.get("end_stream_id"));
        assertNotNull(AppRun.text(screen, "体育"));
        assertEquals(10, ChannelTable.queryAll().size());
        assertEquals(120, NewsDao.getLatestStreamId(ChannelEntity.createRecommend()));

        // Publishing an article gives the next feed request something new; its channels array
        // places it in channel 1.
        StandInServer.publish("{\"title\":\"刚刚发布的新闻\",\"type\":0,\"link\":\"http://m.portal.example/a/new.html\","
                + "\"pub_source\":\"科技前沿\",\"pub_time\":\"1767200000\",\"channels\":[1]}");
        RecyclerView list = (RecyclerView) page().getView().findViewById(R.id.lv_news);
        // The pull's request is expected to send the newest stored id, 120, as end_stream_id,
        // which is checked after the wait below.
        pull(list);
        // The refresh completes asynchronously, so the test polls for the new-count banner before
        // reading the request log.
        AppRun.runUntil(() -> AppRun.text(screen, "为您推荐了4条新内容") != null);
        assertEquals("120", last("/user/feed/channel").params.get("end_stream_id"));
        assertNotNull(AppRun.text(screen, "刚刚发布的新闻"));

        // A later pull that brings one new article shows it above the divider.
        StandInServer.publish("{\"title\":\"又一条新闻\",\"type\":0,\"link\":\"http://m.portal.example/a/new2.html\","
                + "\"pub_source\":\"科技前沿\",\"pub_time\":\"1767200100\",\"channels\":[1]}");
        pull(list);
        // Either banner ends the wait, so the test cannot hang on a pull that finds nothing new;
        // the row checks that follow still require the new article on top.
        AppRun.runUntil(() -> AppRun.text(screen, "为您推荐了2条新内容") != null || AppRun.text(screen, "暂无更新，休息一下吧") != null);
        // rows reads the inner adapter rather than the LRecyclerViewAdapter wrapper, so header and
        // footer views do not shift the indexes: row 0 is the newest article and row 1 the divider
        // text.
        List<String> rows = AppRun.rows(list, ((LRecyclerViewAdapter) list.getAdapter()).getInnerAdapter());
        assertTrue(rows.get(0).contains("又一条新闻"));
        assertEquals("上次看到这里，点击刷新", rows.get(1));
        assertNotNull(AppRun.text(screen, "又一条新闻"));

        // Each scroll to the end must load one older page, and its start_stream_id must step down
        // through 119, 117 and 115 in turn.
        for (String older : new String[]{"119", "117", "115"}) {
            // The request count taken before the scroll lets the wait tell this page's request
            // from earlier ones.
            int asked = StandInServer.received("/user/feed/channel").size();
            list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
            // The wait also requires the footer to leave Loading, so the next scroll does not fire
            // while this page is still being added.
            AppRun.runUntil(() -> StandInServer.received("/user/feed/channel").size() > asked
                    && ((LoadingFooter) ((LRecyclerViewAdapter) list.getAdapter()).getFooterView()).getState() != LoadingFooter.State.Loading);
            assertEquals(older, last("/user/feed/channel").params.get("start_stream_id"));
        }
        // After the third older page, the footer must reach its end-of-list text.
        AppRun.runUntil(() -> AppRun.text(screen, "已经到底了") != null);
    }

    @Test
    public void offlineTheStoredFeedShowsAndAFailedPageRetries() throws Exception {
        // The server is stopped before AppRun.restart, so the relaunch runs without network; entry
        // and screen are reassigned because the old activity is gone.
        StandInServer.stop();
        AppRun.restart();
        entry = AppRun.launchToFeed();
        screen = entry.getWindow().getDecorView();

        // Switching to a channel from the channel bar while offline must end in the load-failure
        // view.
        AppRun.tap(AppRun.text(entry.findViewById(R.id.weixin_channelbar), "科技"));
        AppRun.runUntil(() -> AppRun.text(screen, "加载失败，请检查网络") != null);
        // The server is back before the retry tap, so the refresh button inside the error view
        // must fetch the page and show its article.
        StandInServer.start();
        ((View) AppRun.text(screen, "加载失败，请检查网络").getParent()).findViewById(R.id.error_refresh).performClick();
        AppRun.runUntil(() -> AppRun.text(screen, "芯片制造工艺再突破") != null);
    }

    @Test
    public void aTappedItemIsReadAndOpensItsReaderAndNotInterestedRemovesOne() throws Exception {
        // Tapping a feed row must start the reader activity and mark the stored item read: index 1
        // of the recommend channel's stored news gets readState 1.
        AppRun.tap(AppRun.text(screen, "央行发布三季度货币政策执行报告"));
        assertEquals(TTNewsFirstReadActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, NewsDao.loadNews(ChannelEntity.createRecommend(), "").get(1).readState);

        View row = AppRun.text(screen, "国足公布新一期集训名单");
        // Climbs from the title text to the row that owns the more-operation button, because the
        // text view itself has no such child.
        while (row.findViewById(R.id.more_operation) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.more_operation).performClick();
        // The menu is a popup window, so it is found through the application shadow rather than
        // among the activity's views.
        View menu = shadowOf(entry.getApplication()).getLatestPopupWindow().getContentView();
        AppRun.text(menu, "内容质量差").performClick();
        // The track request count taken before confirming lets the wait catch the report this
        // confirm sends.
        int tracked = StandInServer.received("/user/track").size();
        menu.findViewById(R.id.confirm_text).performClick();
        AppRun.runUntil(() -> StandInServer.received("/user/track").size() > tracked);
        assertEquals("将减少此类内容推荐", ShadowToast.getTextOfLatestToast());
        AppRun.runUntil(() -> AppRun.text(screen, "国足公布新一期集训名单") == null);
        // The removed article must be gone from storage as well as from the list: no stored item
        // may keep its link.
        for (FeedItem stored : NewsDao.loadNews(ChannelEntity.createRecommend(), "")) {
            assertNotEquals("http://m.portal.example/a/3.html", stored.link);
        }
    }

    @Test
    public void theChannelManagerRemovesAddsSelectsAndStoresAndSendsTheList() throws Exception {
        ChannelView manager = openChannelManager();
        GridView grid = manager.findViewById(R.id.grid_read_channel);
        ListView more = manager.findViewById(R.id.lv_read_channel_more);
        TextView edit = manager.findViewById(R.id.channel_delete);

        // The edit button is driven by a bare ACTION_UP through touch, not a click; isEdit is
        // static state on ChannelView.
        touch(edit);
        assertTrue(ChannelView.isEdit);
        cell(grid, "财经").findViewById(R.id.ll_read_channel_item_close).performClick();
        // The removal animates, so frames are drawn until the cell leaves the grid.
        drawUntil(manager, () -> cell(grid, "财经") == null);
        // A second touch on the edit button comes before the removed channel is looked for in the
        // more list.
        touch(edit);
        AppRun.runUntil(() -> cell(more, "财经") != null);
        tapCell(more, "汽车");
        drawUntil(manager, () -> cell(grid, "汽车") != null && cell(more, "汽车") == null);
        // Tapping a grid cell here must select that channel and close the manager, which the next
        // assertions check.
        tapCell(grid, "汽车");

        assertFalse(ChannelView.isShowed());
        assertEquals("汽车", entry.getEntryFragment().getCurrentChannelEntity().getName());
        View bar = entry.findViewById(R.id.weixin_channelbar);
        // The channel bar, the stored selected flags and a POST to /user/configs must all follow
        // the new list; the bar and the flags are polled because they update asynchronously.
        AppRun.runUntil(() -> AppRun.text(bar, "汽车") != null && AppRun.text(bar, "财经") == null);
        AppRun.runUntil(() -> stored("汽车").isSelected() && !stored("财经").isSelected());
        assertEquals("POST", last("/user/configs").method);
    }

    @Test
    public void aChannelIsAddedUpToTwentyFourAndRefusedAbove() throws Exception {
        // The first 23 channels get 1 and the last two get 0 as the fourth argument. The last two
        // start in the more list, so adding one fills the grid to 24.
        ArrayList<ChannelEntity> channels = new ArrayList<>();
        for (int i = 1; i <= 25; i++) {
            channels.add(new ChannelEntity(100 + i, -1, "频道" + i, i <= 23 ? 1 : 0, 1, 0, "", 0, "", ""));
        }
        // The list is saved to the channel cache before the manager opens, so the manager builds
        // from these 25 channels.
        ChannelCacheManager.getInstance().saveCache(channels);
        ChannelView manager = openChannelManager();
        GridView grid = manager.findViewById(R.id.grid_read_channel);
        ListView more = manager.findViewById(R.id.lv_read_channel_more);

        tapCell(more, "频道24");
        drawUntil(manager, () -> cell(grid, "频道24") != null && cell(more, "频道24") == null);
        // A 25th add must be refused with a toast and leave the grid at 24 cells.
        tapCell(more, "频道25");
        assertEquals("最多只能添加24个频道", ShadowToast.getTextOfLatestToast());
        assertEquals(24, grid.getAdapter().getCount());
    }

    @Test
    public void deletingTheCurrentFirstChannelMakesTheNextOneCurrent() throws Exception {
        ArrayList<ChannelEntity> channels = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            channels.add(new ChannelEntity(100 + i, -1, "频道" + i, 1, 1, 0, "", 0, "", ""));
        }
        ChannelCacheManager.getInstance().saveCache(channels);
        // Selecting the first channel from a first opening of the manager makes it current before
        // a second opening deletes it.
        tapCell(openChannelManager().findViewById(R.id.grid_read_channel), "频道1");
        assertEquals("频道1", entry.getEntryFragment().getCurrentChannelEntity().getName());

        ChannelView manager = openChannelManager();
        GridView grid = manager.findViewById(R.id.grid_read_channel);
        touch(manager.findViewById(R.id.channel_delete));
        cell(grid, "频道1").findViewById(R.id.ll_read_channel_item_close).performClick();
        drawUntil(manager, () -> cell(grid, "频道1") == null);
        // Once the manager is closed, the current channel must move on to the next one in the
        // list.
        manager.findViewById(R.id.close).performClick();
        AppRun.runUntil(() -> "频道2".equals(entry.getEntryFragment().getCurrentChannelEntity().getName()));
    }

    @Test
    public void theRemoteConfigIsStoredAndAnUnchangedSigKeepsIt() throws Exception {
        SogouPreferences prefs = SogouPreferences.getInstance();
        // The launch's config reply is stored asynchronously. The test waits for the single hot
        // activity, then checks the other parts: three channels, share info and auxiliary modules.
        AppRun.runUntil(() -> HotActivityDao.loadActivities().size() == 1);
        assertEquals(3, ChannelDao.loadChannels().size());
        assertTrue(prefs.getString("share_info", "").contains("weixinheadlines"));
        assertTrue(prefs.getString("weixin_feed_auxiliary_modules", "").contains("relate_article"));
        // These are the sigs stored for each config part, which the next launch must send back
        // unchanged.
        String[] sigs = {prefs.getString("CONFIGS_SHARE", ""), prefs.getString("CONFIGS_AUXILIARY_MODULES", ""),
                prefs.getString("CONFIGS_ACTIVITYS", "")};

        AppRun.restart();
        AppRun.launch();
        List<StandInServer.Request> fetched = new ArrayList<>();
        // Only config requests with a share param count. The relaunch sends the second of them,
        // and it must repeat every stored sig.
        AppRun.runUntil(() -> {
            // The list is cleared on each poll because the whole request log is read again each
            // time.
            fetched.clear();
            StandInServer.received("/user/configs").stream().filter(r -> r.params.containsKey("share")).forEach(fetched::add);
            return fetched.size() == 2;
        });
        StandInServer.Request again = fetched.get(1);
        assertEquals(sigs[0], again.params.get("share"));
        assertEquals(sigs[1], again.params.get("auxiliary_modules"));
        assertEquals(sigs[2], again.params.get("activities"));
        // Waits one second of wall time so that any reply to the relaunch's request has been
        // applied, then checks that the stored activity and config text are as before.
        long until = System.currentTimeMillis() + 1000;
        AppRun.runUntil(() -> System.currentTimeMillis() > until);
        assertEquals("新年阅读季", HotActivityDao.loadActivities().get(0).getName());
        assertTrue(SogouPreferences.getInstance().getString("share_info", "").contains("weixinheadlines"));
        assertTrue(SogouPreferences.getInstance().getString("weixin_feed_auxiliary_modules", "").contains("relate_article"));
    }

    @Test
    public void theStartUpWorkLeavesTheScreenAndTabJumpsAndTabSwitchesWork() throws Exception {
        // Waits until both the subscription request and the start-page config request have been
        // sent before checking the feed.
        AppRun.runUntil(() -> !StandInServer.received("/user/subs/article").isEmpty()
                && StandInServer.received("/user/configs").stream().anyMatch(r -> r.params.containsKey("startpage")));
        assertNotNull(AppRun.text(screen, "新一代量子计算原型机亮相"));

        // A new start of the single-task main screen with a tab to jump to (as a scheme or push link makes it).
        new EntryActivity.EntryIntentBuilder().setTab(EntryActivity.TAB_PROFILE).start(entry);
        // The builder only records the started intent on the shadow. callActivityOnNewIntent hands
        // it to the running activity, which must switch to the profile tab without a new activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(entry, shadowOf(entry).getNextStartedActivity());
        assertEquals(EntryActivity.TAB_PROFILE, entry.getCurrentTab());

        entry.findViewById(R.id.tab_video).performClick();
        AppRun.runUntil(() -> AppRun.text(screen, "萌宠合集：猫咪的迷惑行为") != null);
        View row = AppRun.text(screen, "萌宠合集：猫咪的迷惑行为");
        // Climbs from the title to the card view that holds the video container.
        while (row.findViewById(com.video.R.id.fl_video_container) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(com.video.R.id.fl_video_container).performClick();
        assertEquals(VideoPlayState.PLAY, VideoPlayerManager.getInstance().getState());
        entry.findViewById(R.id.tab_profile).performClick();
        // Leaving the video tab for the profile tab must stop inline playback.
        assertEquals(VideoPlayState.STOP, VideoPlayerManager.getInstance().getState());
    }

    @Test
    public void aRecycledAppCardActsOnItsOwnApp() throws Exception {
        NewsAdapter adapter = appCards();
        // One holder is created by hand with view type 1 and bound first to position 0, then to 1,
        // so the second bind reuses the same button the way a recycled card does.
        RecyclerView.ViewHolder card = adapter.onCreateViewHolder(list(), 1);
        adapter.onBindViewHolder(card, 0);
        TextView button = card.itemView.findViewById(R.id.tv_download_now);
        // The first app's download exists and is paused, so its button must offer to continue.
        assertEquals(entry.getString(R.string.download_continue), button.getText().toString());

        // The same card now shows the app that has no download: a tap starts that one and leaves the first paused.
        adapter.onBindViewHolder(card, 1);
        assertEquals(entry.getString(R.string.download_now), button.getText().toString());
        // After rebinding to the app with no download, no download receiver may be registered.
        assertEquals(0, downloadReceivers());
        button.performClick();
        // The tap must add the second app's download, while the first app's download stays at
        // status 4.
        assertEquals(4, DownloadManager.getInstance().getDownloadByUrl(url("/app.apk")).getStatus());
        assertNotNull(DownloadManager.getInstance().getDownloadByUrl(url("/other.apk")));
    }

    @Test
    public void closingTheMainScreenUnregistersTheAppCardsReceivers() throws Exception {
        NewsAdapter adapter = appCards();
        adapter.onBindViewHolder(adapter.onCreateViewHolder(list(), 1), 0);
        // Binding the paused app's card registers exactly one receiver, and destroying the
        // activity must unregister it.
        assertEquals(1, downloadReceivers());
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(entry);
        assertEquals(0, downloadReceivers());
    }

    /**
     * Counts the registered receivers whose class is the adapter's nested DownloadReceiver,
     * matched by binary class name.
     */
    private long downloadReceivers() {
        return shadowOf(entry.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver.getClass().getName().equals(NewsAdapter.class.getName() + "$DownloadReceiver")).count();
    }

    /** The feed's own adapter holding two app cards: the first app's download known and paused, the second's not. */
    private NewsAdapter appCards() throws Exception {
        DownloadFixture.setUp();
        DownloadManager.DownloadInfo info = new DownloadManager.DownloadInfo();
        info.url = url("/app.apk");
        info.fileSuffix = ".apk";
        // Adds the first app's download and pauses it by the id addDownload returns; the second
        // app gets no download.
        DownloadManager.getInstance().pauseDownloadById(DownloadManager.getInstance().addDownload(info));
        ArrayList<FeedItem> apps = new ArrayList<>();
        for (String name : new String[]{"app", "other"}) {
            // Each item is parsed from JSON the way feed data is, with type 1, url_type 2 and a
            // durl built by the fixture's url helper.
            apps.add(NewsEntity.fromJson(new JSONObject().put("title", "应用" + name).put("type", 1).put("url_type", 2)
                    .put("link", "http://m.portal.example/a/" + name + ".html").put("appname", name)
                    .put("packname", "com.example." + name).put("durl", url("/" + name + ".apk"))));
        }
        // The live recommend page's inner adapter has its items replaced by the two app cards.
        NewsAdapter adapter = (NewsAdapter) ((LRecyclerViewAdapter) list().getAdapter()).getInnerAdapter();
        adapter.setItems(apps);
        return adapter;
    }

    private RecyclerView list() {
        return (RecyclerView) page().getView().findViewById(R.id.lv_news);
    }

    /**
     * Opens the manager from the channel button and waits until the grid has children, because
     * cell lookups read only laid-out children.
     */
    private ChannelView openChannelManager() throws InterruptedException {
        entry.findViewById(R.id.im_channels).performClick();
        assertTrue(ChannelView.isShowed());
        GridView grid = entry.mChannelView.findViewById(R.id.grid_read_channel);
        AppRun.runUntil(() -> grid.getChildCount() > 0);
        return entry.mChannelView;
    }

    /**
     * Reads the channel table again on every call and returns null when no channel has that name.
     */
    private static ChannelEntity stored(String name) {
        for (ChannelEntity channel : ChannelTable.queryAll()) {
            if (channel.getName().equals(name)) {
                return channel;
            }
        }
        return null;
    }

    /** Runs as AppRun.runUntil does, drawing frames of the view meanwhile (the host's part): view animations go on as it is drawn. */
    private static void drawUntil(View view, BooleanSupplier done) throws InterruptedException {
        // The bitmap takes the view's current size, so the view must already be laid out: a zero
        // width or height would make createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        // Before each draw, the drawing time in the view's attach info is set to the current
        // uptime, so animations see the clock move.
        Object frame = ReflectionHelpers.getField(view, "mAttachInfo");
        AppRun.runUntil(() -> {
            ReflectionHelpers.setField(frame, "mDrawingTime", SystemClock.uptimeMillis());
            view.draw(canvas);
            return done.getAsBoolean();
        });
    }

    /** Drags the list down from its top past the refresh height. */
    private static void pull(RecyclerView list) {
        // Every event uses x 100 and event time 0; the drag runs from y 20 to 400, a pull of 380
        // pixels.
        for (int[] at : new int[][]{{MotionEvent.ACTION_DOWN, 20}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_MOVE, 400},
                {MotionEvent.ACTION_UP, 400}}) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, at[0], 100, at[1], 0));
        }
    }

    private static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static void tapCell(AbsListView list, String name) {
        View cell = cell(list, name);
        // The adapter position is the first visible position plus the child index, so the click
        // stays correct when the list is scrolled.
        int position = list.getFirstVisiblePosition() + list.indexOfChild(cell);
        list.performItemClick(cell, position, list.getItemIdAtPosition(position));
    }

    /**
     * Searches only the current children, so a cell that is scrolled away or not yet laid out
     * yields null.
     */
    private static View cell(AbsListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.text(list.getChildAt(i), name) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Returns the added child fragment that shows the recommend channel, or null when none is
     * added.
     */
    private NewsFragment page() {
        for (Fragment f : entry.getEntryFragment().getChildFragmentManager().getFragments()) {
            if (f instanceof NewsFragment && ((NewsFragment) f).getChannel().isRecommend() && f.isAdded()) {
                return (NewsFragment) f;
            }
        }
        return null;
    }

    /**
     * With no request received for the path this calls get(-1) and throws, so callers use it only
     * after a request is known to exist.
     */
    private static StandInServer.Request last(String path) {
        List<StandInServer.Request> all = StandInServer.received(path);
        return all.get(all.size() - 1);
    }
}

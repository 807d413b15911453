/*
 * Drives the app from EntryActivity under StandInRunner: the subscriptions channel tab, an account
 * page with its JavaScript bridge, and the favourites screen opened from the profile tab. Each
 * test resets static state and StandInServer and relaunches the app. It then taps views and spins
 * AppRun.runUntil until a condition holds. It checks both the screen and the requests
 * StandInServer recorded, by path, method and parameters. The helpers find the channel fragment,
 * rows and list counts. row scrolls until the wanted text is laid out, and later clears the click
 * throttle so that back-to-back taps register.
 */
package com.evrovan.weixintopic.sub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.app.SogouPreferences;
import com.evrovan.base.JsInvoker;
import com.evrovan.log.ViewUtils;
import com.evrovan.share.ShareDialog;
import com.evrovan.ttnews.AppRun;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.entry.EntryActivity;
import com.evrovan.weixintopic.fav.FavoriteNewsDao;
import com.evrovan.weixintopic.fav.WeixinNewsFavoriteActivity;
import com.evrovan.weixintopic.read.PicNewsReadActivity;
import com.evrovan.weixintopic.read.TTNewsFirstReadActivity;
import com.evrovan.weixintopic.read.entity.NewsEntity;

import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInRunner;
import standin.StandInServer;

/** The subscriptions channel, the account page and the favourites screen, reached from the app's start. */
@RunWith(StandInRunner.class)
public class SubscriptionsTest {

    /**
     * This is the launched home activity. setUp assigns it, and a test that simulates a new
     * process replaces it.
     */
    private EntryActivity entry;

    @Before
    public void setUp() throws Exception {
        // Static fields outlive a test within one JVM. So the favourites' savedLinks and the
        // SubscribeManager instance are nulled before the relaunch, and the next launch does not
        // reuse the last test's values.
        ReflectionHelpers.setStaticField(FavoriteNewsDao.class, "savedLinks", null);
        // the server as data.json has it: no subscriptions used up by earlier tests
        StandInServer.stop();
        AppRun.fresh();
        ReflectionHelpers.setStaticField(SubscribeManager.class, "instance", null);
        entry = AppRun.launch();
    }

    // ---- the jobs ----

    @Test
    public void channelShowsFollowedAccountsThenTheRestWithRecommendationsAndSubscribes() throws Exception {
        // The first row is expected to be the followed account 科技前沿, followed by one of its
        // articles. 上海热线 only appears after scrolling. The first kwacc request must ask for
        // recommendations with need_recsublist=true.
        LRecyclerView list = openChannel();
        List<String> rows = AppRun.rows(list, inner(list));
        assertTrue(rows.get(0).startsWith("科技前沿"));
        assertTrue(rows.contains("新一代量子计算原型机亮相"));
        assertFalse(joined(rows).contains("上海热线"));
        assertTrue(StandInServer.received("/user/subs/kwacc").stream().anyMatch(r -> "true".equals(r.params.get("need_recsublist"))));

        // the bottom: the other followed accounts, then the recommended ones
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        AppRun.runUntil(() -> joined(AppRun.rows(list, inner(list))).contains("旅行日记"));
        // The paging request is the one with need_recsublist=false. Its items parameter must name
        // acc6 and acc7.
        StandInServer.Request more = StandInServer.received("/user/subs/kwacc").stream()
                .filter(r -> "false".equals(r.params.get("need_recsublist"))).findFirst().get();
        assertTrue(more.params.get("items").contains("acc6") && more.params.get("items").contains("acc7"));
        assertTrue(joined(AppRun.rows(list, inner(list))).contains("上海热线"));

        View recommended = row(list, "旅行日记");
        // Subscribing to a recommended account is expected to POST to kwacc and show the success
        // dialog with its 知道了-style button, weixin_subsucc_btn_iknow.
        recommended.findViewById(R.id.weixin_sublist_btn).performClick();
        AppRun.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.weixin_subsucc_btn_iknow));
        assertEquals("POST", last(StandInServer.received("/user/subs/kwacc")).method);
        View tip = page().getView().findViewById(R.id.weixin_sublist_rl_tip_contaienr);
        assertEquals(View.VISIBLE, tip.getVisibility());
        // The tip is still visible 4.5 s after subscribing and gone one second later. So it hides
        // between 4.5 s and 5.5 s.
        ShadowLooper.idleMainLooper(4500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, tip.getVisibility());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, tip.getVisibility());

        int tracks = StandInServer.received("/user/track").size();
        // Opening an article is expected to start TTNewsFirstReadActivity and send two /user/track
        // requests.
        row(list, "新一代量子计算原型机亮相").performClick();
        assertEquals(TTNewsFirstReadActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        // the reader's entry report and the account marked read
        AppRun.runUntil(() -> StandInServer.received("/user/track").size() == tracks + 2);
    }

    @Test
    public void accountPageLoadsItsLinkAndTheBridgeSubscribesAndUnsubscribes() throws Exception {
        LRecyclerView list = openChannel();
        int tracks = StandInServer.received("/user/track").size();
        // Tapping the account row starts SubDetailActivity. The activity is then built by hand
        // from that started intent.
        row(list, "科技前沿").performClick();
        Intent intent = shadowOf(entry).getNextStartedActivity();
        SubDetailActivity page = Robolectric.buildActivity(SubDetailActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url.startsWith("http://portal.example/gzhwap/acc1?req="));
        // The req query parameter is URL-encoded JSON, and its target_obj.id must be the tapped
        // account, acc1.
        assertEquals("acc1", new JSONObject(URLDecoder.decode(url.substring(url.indexOf("req=") + 4), "UTF-8"))
                .getJSONObject("target_obj").getString("id"));
        AppRun.runUntil(() -> StandInServer.received("/user/track").size() == tracks + 1); // opening it marks it read

        // The page registers the bridge under the name JSInvoker. The second argument of
        // changeSubscribeType names the JavaScript function that gets the {"result":1} reply.
        JsInvoker bridge = (JsInvoker) shadowOf(web).getJavascriptInterface("JSInvoker");
        // isSubscribe 0 unsubscribes. The test expects a toast and a DELETE to kwacc.
        bridge.changeSubscribeType("{\"subscribeId\":\"acc1\",\"isSubscribe\":0}", "onSub");
        AppRun.runUntil(() -> "javascript:onSub({\"result\":1})".equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals("已取消订阅", ShadowToast.getTextOfLatestToast());
        assertEquals("DELETE", last(StandInServer.received("/user/subs/kwacc")).method);
        // isSubscribe 1 subscribes again and brings up the success dialog.
        bridge.changeSubscribeType("{\"subscribeId\":\"acc1\",\"isSubscribe\":1}", "onSub2");
        AppRun.runUntil(() -> "javascript:onSub2({\"result\":1})".equals(shadowOf(web).getLastLoadedUrl()));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.weixin_subsucc_btn_iknow));

        // The more menu's refresh item must reload the WebView exactly once. Its share item must
        // open a ShareDialog.
        menu(page, "刷新");
        assertEquals(1, shadowOf(web).getReloadInvocations());
        menu(page, "分享");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
    }

    @Test
    public void anAccountUnsubscribedAndFollowedAgainStaysInTheChannel() throws Exception {
        LRecyclerView list = openChannel();
        row(list, "科技前沿").performClick();
        SubDetailActivity page = Robolectric.buildActivity(SubDetailActivity.class,
                shadowOf(entry).getNextStartedActivity()).setup().get();
        WebView web = page.findViewById(R.id.webview);
        JsInvoker bridge = (JsInvoker) shadowOf(web).getJavascriptInterface("JSInvoker");
        // Unsubscribe, then subscribe again, waiting for each bridge reply before the next call.
        bridge.changeSubscribeType("{\"subscribeId\":\"acc1\",\"isSubscribe\":0}", "onSub");
        AppRun.runUntil(() -> "javascript:onSub({\"result\":1})".equals(shadowOf(web).getLastLoadedUrl()));
        bridge.changeSubscribeType("{\"subscribeId\":\"acc1\",\"isSubscribe\":1}", "onSub2");
        AppRun.runUntil(() -> "javascript:onSub2({\"result\":1})".equals(shadowOf(web).getLastLoadedUrl()));
        page.finish();
        // The channel fragment is told it is selected again, which is how returning to the channel
        // is simulated.
        page().onPageSelected(); // back on the channel
        AppRun.runUntil(() -> true);
        // After the round trip the account must still head the channel.
        assertTrue(AppRun.rows(list, inner(list)).get(0).startsWith("科技前沿"));
    }

    @Test
    public void favouritesComeFromTheServerNewestFirstAndOpenDeleteAndRefresh() throws Exception {
        WeixinNewsFavoriteActivity screen = openFavourites();
        ListView list = screen.findViewById(R.id.weixin_news_favorite_list);
        // The server's two favourites are expected, newest first, with the picture article on top.
        AppRun.runUntil(() -> count(list) == 2);
        assertEquals("组图：航拍冬日雪乡", title(list, 0));
        assertEquals("新一代量子计算原型机亮相", title(list, 1));

        // A picture favourite opens PicNewsReadActivity, and a plain one opens
        // TTNewsFirstReadActivity. later() sits between the taps so the second tap is not dropped
        // as a double tap.
        list.getChildAt(0).performClick();
        assertEquals(PicNewsReadActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        later();
        list.getChildAt(1).performClick();
        assertEquals(TTNewsFirstReadActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        later();
        AppRun.runUntil(() -> !placeholderIn(list)); // a picture that comes lays the list out again, letting go of a held row
        // A real long press only opens the menu, so no activity is started until 开始阅读 is tapped.
        longPress(list.getChildAt(1));
        assertNull(shadowOf(screen).getNextStartedActivity()); // the menu only
        AppRun.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "开始阅读");
        assertEquals(TTNewsFirstReadActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The entity is kept so the test can check afterwards that its link is no longer saved
        // locally.
        NewsEntity deleted = (NewsEntity) list.getAdapter().getItem(1);
        list.getChildAt(1).performLongClick();
        // Choosing 取消收藏 must toast success, remove the link locally, DELETE on /user/subs/article,
        // and drop the title count to 1.
        AppRun.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消收藏");
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertFalse(FavoriteNewsDao.isSaved(screen, deleted.link));
        AppRun.runUntil(() -> !StandInServer.received("/user/subs/article").isEmpty()
                && "DELETE".equals(last(StandInServer.received("/user/subs/article")).method));
        assertEquals("我的收藏(1)", ((TextView) screen.findViewById(R.id.title_tv)).getText().toString());
        // the next sync (a new install's first) leaves it deleted
        SogouPreferences.getInstance().setBoolean("flag_load_wechat_news_favor_list", false);
        long synced = syncs();
        ListView again = openFavourites().findViewById(R.id.weixin_news_favorite_list);
        AppRun.runUntil(() -> syncs() > synced && count(again) > 0);
        assertEquals(1, count(again));

        // a favourite added in a reader shows up here
        later();
        // The deleted item is reopened in the reader as if from favourites. Tapping collect there
        // must add it back to the first screen's list, on top.
        TTNewsFirstReadActivity.gotoActivity(screen, deleted, TTNewsFirstReadActivity.FROM_FAVORITE);
        TTNewsFirstReadActivity reader = Robolectric.buildActivity(TTNewsFirstReadActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        reader.findViewById(R.id.collect).performClick();
        AppRun.runUntil(() -> count(list) == 2);
        assertEquals("新一代量子计算原型机亮相", title(list, 0));
    }

    @Test
    public void emptyFavouritesGoBackToTheHomeTab() throws Exception {
        WeixinNewsFavoriteActivity screen = openFavourites();
        ListView list = screen.findViewById(R.id.weixin_news_favorite_list);
        AppRun.runUntil(() -> count(list) == 2);
        // Each pass deletes the top row until both favourites are gone.
        for (int i = 0; i < 2; i++) {
            list.getChildAt(0).performLongClick();
            AppRun.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消收藏");
            AppRun.runUntil(() -> true);
        }
        View empty = screen.findViewById(R.id.fav_list_empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The empty view's button must reopen EntryActivity with entry.tab.jump set to 0.
        screen.findViewById(R.id.bt_go_wechat_list).performClick();
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(0, home.getIntExtra("entry.tab.jump", -1));
    }

    // ---- the rules ----

    @Test
    public void subscribingPastTheLimitShowsTheLimitMessage() throws Exception {
        LRecyclerView list = openChannel();
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        AppRun.runUntil(() -> joined(AppRun.rows(list, inner(list))).contains("旅行日记"));
        // 7 followed, the limit is 10
        for (String name : new String[]{"旅行日记", "美食地图", "健身课堂"}) {
            row(list, name).findViewById(R.id.weixin_sublist_btn).performClick();
            AppRun.runUntil(() -> !"订阅".equals(((TextView) row(list, name).findViewById(R.id.weixin_sublist_btn)).getText().toString()));
        }
        View button = row(list, "摄影世界").findViewById(R.id.weixin_sublist_btn);
        // The eleventh subscribe must show the limit toast, and its button stays visible.
        button.performClick();
        AppRun.runUntil(() -> "订阅数量已达上限，请先取消部分订阅".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.VISIBLE, row(list, "摄影世界").findViewById(R.id.weixin_sublist_btn).getVisibility());
    }

    @Test
    public void storedSubscriptionsShowFirstAndStayWhenTheServerIsOutOfReach() throws Exception {
        // Opening the channel once stores the subscriptions. Finishing the activity and nulling
        // the manager then stand for a process restart.
        openChannel();
        entry.finish();
        ReflectionHelpers.setStaticField(SubscribeManager.class, "instance", null); // a new process
        entry = AppRun.launch();
        StandInServer.stop(); // out of reach
        LRecyclerView list = openChannel();
        // With the server stopped, the stored account is still expected to lead the list, both
        // before and after the refresh fails.
        assertTrue(AppRun.rows(list, inner(list)).get(0).startsWith("科技前沿"));
        AppRun.runUntil(() -> AppRun.text(list, "网络不给力，刷新失败") != null); // its refresh failed: the stored list stays
        assertTrue(AppRun.rows(list, inner(list)).get(0).startsWith("科技前沿"));

        StandInServer.start();
        // Setting refreshing by hand acts as the pull-down. The test expects exactly one refresh
        // request counted and the spinner cleared.
        list.setRefreshing(true); // pulled down
        AppRun.runUntil(() -> refreshes() == 1 && !list.isRefreshing());
    }

    @Test
    public void favouritesPageEightAtATimeAndSyncOnlyOnce() throws Exception {
        // Ten local favourites are added, each a few milliseconds apart so their times differ.
        // Together with the server's two they make twelve.
        for (int i = 1; i <= 10; i++) {
            NewsEntity e = new NewsEntity();
            e.title = "收藏" + i;
            e.link = "http://m.portal.example/a/fav" + i + ".html";
            FavoriteNewsDao.addFavorite(entry, e);
            Thread.sleep(2); // favoured at different times
        }
        WeixinNewsFavoriteActivity screen = openFavourites();
        ListView list = screen.findViewById(R.id.weixin_news_favorite_list);
        // The first page shows 8. Flinging to the end loads the remaining 4.
        AppRun.runUntil(() -> count(list) == 8);
        list.fling(20000); // to the end
        AppRun.runUntil(() -> count(list) == 12);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            titles.add(title(list, i));
        }
        // A later-added favourite must come before an earlier one.
        assertTrue(titles.indexOf("收藏10") < titles.indexOf("收藏9") && titles.indexOf("收藏2") < titles.indexOf("收藏1"));

        screen.finish();
        long synced = syncs();
        openFavourites();
        // A second visit must send no further GET to /user/subs/article.
        assertEquals(synced, syncs()); // a second visit syncs no more
    }

    private static long syncs() {
        // Only GETs on the favourites path count as syncs. DELETEs made by removals are left out.
        return StandInServer.received("/user/subs/article").stream().filter(r -> r.method.equals("GET")).count();
    }

    // ---- helpers ----

    /** Taps the 订阅 tab of the home feed; the channel's list once its rows are in. */
    private LRecyclerView openChannel() throws Exception {
        View decor = entry.getWindow().getDecorView();
        // The loop first waits for the 订阅 tab text, then for the fragment and its view. Last it
        // waits for more than three rows in the inner adapter, so callers get a filled list.
        AppRun.runUntil(() -> AppRun.text(decor, "订阅") != null);
        AppRun.tapText(decor, "订阅");
        AppRun.runUntil(() -> page() != null && page().getView() != null);
        LRecyclerView list = page().getView().findViewById(R.id.lv_news);
        AppRun.runUntil(() -> inner(list).getItemCount() > 3);
        return list;
    }

    /** The channel's refresh requests to the server (the first page, with the recommendations). */
    private static int refreshes() {
        int n = 0;
        // Only requests with need_recsublist=true are counted, so paging requests are left out.
        for (StandInServer.Request r : StandInServer.received("/user/subs/kwacc")) {
            n += "true".equals(r.params.get("need_recsublist")) ? 1 : 0;
        }
        return n;
    }

    private SubNewsFragment page() {
        // The search is over the entry fragment's child fragments. It returns null before the
        // channel has been opened.
        for (Fragment f : entry.getEntryFragment().getChildFragmentManager().getFragments()) {
            if (f instanceof SubNewsFragment) {
                return (SubNewsFragment) f;
            }
        }
        return null;
    }

    /** The profile tab's favourites entry. */
    private WeixinNewsFavoriteActivity openFavourites() throws Exception {
        entry.findViewById(R.id.tab_profile).performClick();
        // The favourites entry has to be shown before it can be tapped. The started intent is then
        // built into the screen by hand.
        AppRun.runUntil(() -> entry.findViewById(R.id.rl_fav) != null && entry.findViewById(R.id.rl_fav).isShown());
        entry.findViewById(R.id.rl_fav).performClick();
        return Robolectric.buildActivity(WeixinNewsFavoriteActivity.class, shadowOf(entry).getNextStartedActivity()).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static RecyclerView.Adapter<RecyclerView.ViewHolder> inner(RecyclerView list) {
        // Row counts and bindings are read from the adapter wrapped inside LRecyclerViewAdapter.
        return ((LRecyclerViewAdapter) list.getAdapter()).getInnerAdapter();
    }

    private static String joined(List<String> rows) {
        return String.join("\n", rows);
    }

    /** Scrolls the list until a row showing the text is on screen; that row. */
    private static View row(RecyclerView list, String text) {
        // Each pass checks the children now laid out. If none shows the text, it scrolls to the
        // next position and idles 20 ms so layout can run. It fails once every position has been
        // tried.
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppRun.text(list.getChildAt(i), text) != null) {
                    return list.getChildAt(i);
                }
            }
            list.scrollToPosition(p);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        throw new AssertionError("no row " + text);
    }

    /** The favourites listed (the list's footer not counted). */
    private static int count(ListView list) {
        // A list with no adapter yet counts as 0.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private static String title(ListView list, int position) {
        return ((NewsEntity) list.getAdapter().getItem(position)).title;
    }

    private static void menu(Activity page, String item) {
        // The menu opens as a popup window, so the item is looked up in the latest popup's content
        // view.
        page.findViewById(R.id.weixin_subdetail_titlebar_iv_more).performClick();
        AppRun.tapText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), item);
    }

    private static boolean placeholderIn(View view) {
        // A visible ImageView still holding a ColorDrawable counts as an unloaded placeholder.
        // Child views are searched depth-first.
        if (view instanceof ImageView && view.isShown() && ((ImageView) view).getDrawable() instanceof ColorDrawable) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (placeholderIn(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** A finger held on the view past the long-press time, then lifted. */
    private static void longPress(View view) {
        // The same down time is used in both events. The looper is idled 200 ms past the
        // long-press timeout so the long press fires before ACTION_UP.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 200, TimeUnit.MILLISECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    /** The next tap is not taken for a double tap (a while after the last). */
    private static void later() {
        // Zeroing the last click time makes the next tap count as a fresh click.
        ReflectionHelpers.setStaticField(ViewUtils.class, "lastClickTime", 0L);
    }

    private static <T> T last(List<T> list) {
        // An empty list throws.
        return list.get(list.size() - 1);
    }
}

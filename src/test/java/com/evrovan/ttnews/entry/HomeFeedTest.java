package com.evrovan.ttnews.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evrovan.ttnews.AppRun;
import com.evrovan.ttnews.R;
import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.channel.ChannelTable;
import com.evrovan.weixintopic.read.NewsFragment;
import com.evrovan.weixintopic.read.TTNewsFirstReadActivity;
import com.evrovan.weixintopic.read.cache.NewsDao;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.github.jdsjlzx.view.LoadingFooter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.StandInRunner;
import standin.StandInServer;

/** The home feed as the app joins it: EntryActivity, EntryFragment, the channel pages, against the stand-in. */
@RunWith(StandInRunner.class)
@Config(qualifiers = "h640dp")
public class HomeFeedTest {

    private EntryActivity entry;
    private View screen;

    @Before
    public void setUp() throws Exception {
        AppRun.fresh();
        entry = AppRun.launch();
        screen = entry.getWindow().getDecorView();
        try { AppRun.runUntil(() -> AppRun.text(screen, "新一代量子计算原型机亮相") != null); } catch (AssertionError e) { dump(screen, ""); System.out.println("HOMEPAGE " + StandInServer.received("/user/homepage")); throw e; }
    }
    static void dump(View v, String in) { if (!v.isShown()) return; System.out.println("DUMP" + in + v.getClass().getSimpleName() + (v instanceof android.widget.TextView ? " " + ((android.widget.TextView) v).getText() : "")); if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), in + " "); }

    @Test
    public void theFeedComesStoredRefreshesAndPagesToItsEnd() throws Exception {
        assertEquals("-1", StandInServer.received("/user/homepage").get(0).params.get("end_stream_id"));
        assertNotNull(AppRun.text(screen, "体育"));
        assertEquals(10, ChannelTable.queryAll().size());
        assertEquals(120, NewsDao.getLatestStreamId(ChannelEntity.createRecommend()));

        StandInServer.publish("{\"title\":\"刚刚发布的新闻\",\"type\":0,\"link\":\"http://m.portal.example/a/new.html\","
                + "\"pub_source\":\"科技前沿\",\"pub_time\":\"1767200000\",\"channels\":[1]}");
        entry.findViewById(R.id.tab_home).performClick();
        AppRun.runUntil(() -> AppRun.text(screen, "为您推荐了4条新内容") != null);
        assertEquals("120", last("/user/feed/channel").params.get("end_stream_id"));
        assertNotNull(AppRun.text(screen, "刚刚发布的新闻"));

        RecyclerView list = (RecyclerView) page().getView().findViewById(R.id.lv_news);
        for (String older : new String[]{"120", "119", "117", "115"}) {
            int asked = StandInServer.received("/user/feed/channel").size();
            list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
            AppRun.runUntil(() -> StandInServer.received("/user/feed/channel").size() > asked
                    && ((LoadingFooter) ((LRecyclerViewAdapter) list.getAdapter()).getFooterView()).getState() != LoadingFooter.State.Loading);
            assertEquals(older, last("/user/feed/channel").params.get("start_stream_id"));
        }
        AppRun.runUntil(() -> AppRun.text(screen, "已经到底了") != null);
    }

    @Test
    public void offlineTheStoredFeedShowsAndAFailedPageRetries() throws Exception {
        StandInServer.stop();
        AppRun.restart();
        entry = AppRun.launch();
        screen = entry.getWindow().getDecorView();
        AppRun.runUntil(() -> AppRun.text(screen, "新一代量子计算原型机亮相") != null);

        AppRun.tap(AppRun.text(entry.findViewById(R.id.weixin_channelbar), "科技"));
        AppRun.runUntil(() -> AppRun.text(screen, "加载失败，请检查网络") != null);
        StandInServer.start();
        ((View) AppRun.text(screen, "加载失败，请检查网络").getParent()).findViewById(R.id.error_refresh).performClick();
        AppRun.runUntil(() -> AppRun.text(screen, "芯片制造工艺再突破") != null);
    }

    @Test
    public void aTappedItemIsReadAndOpensItsReaderAndNotInterestedRemovesOne() throws Exception {
        AppRun.tap(AppRun.text(screen, "央行发布三季度货币政策执行报告"));
        assertEquals(TTNewsFirstReadActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, NewsDao.loadNews(ChannelEntity.createRecommend(), "").get(1).type);

        View row = AppRun.text(screen, "国足公布新一期集训名单");
        while (row.findViewById(R.id.more_operation) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.more_operation).performClick();
        View menu = shadowOf(entry.getApplication()).getLatestPopupWindow().getContentView();
        AppRun.text(menu, "内容质量差").performClick();
        int tracked = StandInServer.received("/user/track").size();
        menu.findViewById(R.id.confirm_text).performClick();
        AppRun.runUntil(() -> StandInServer.received("/user/track").size() > tracked);
        assertEquals("将减少此类内容推荐", ShadowToast.getTextOfLatestToast());
        assertNull(AppRun.text(screen, "国足公布新一期集训名单"));
        assertFalse(NewsDao.exists("http://m.portal.example/a/3.html"));
    }

    private NewsFragment page() {
        for (Fragment f : entry.getEntryFragment().getChildFragmentManager().getFragments()) {
            if (f instanceof NewsFragment && ((NewsFragment) f).getChannel().isRecommend() && f.isAdded()) {
                return (NewsFragment) f;
            }
        }
        return null;
    }

    private static StandInServer.Request last(String path) {
        java.util.List<StandInServer.Request> all = StandInServer.received(path);
        return all.get(all.size() - 1);
    }
}

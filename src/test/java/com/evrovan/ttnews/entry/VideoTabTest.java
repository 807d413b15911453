/*
 * Exercises the video tab of the launched app under StandInRunner: the channels the config stores,
 * the feed request each channel sends, inline playback and what stops it, the related-video row,
 * and an offline first start. setUp clears AppRun state and the channelData map of the
 * VideoDataCenter singleton, so no loaded channel data carries over between tests. Helpers open
 * the tab and climb from the first video's title to its card in the list.
 */
package com.evrovan.ttnews.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evrovan.ttnews.AppRun;
import com.evrovan.ttnews.R;
import com.evrovan.weixintopic.channel.ChannelDao;
import com.evrovan.weixintopic.read.TTNewsFirstReadActivity;
import com.evrovan.weixintopic.read.cache.VideoDataCenter;
import com.video.player.VideoActionListener;
import com.video.player.VideoPlayerManager;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInRunner;
import standin.StandInServer;

/** The video tab as the app joins it: the channels the remote config stored, their pages, the inline player (the stand-in). */
@RunWith(StandInRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class VideoTabTest {

    /**
     * Title of the first video in the tab's list; card() finds the card through it.
     */
    private static final String BATTERY = "一分钟看懂新能源电池原理";
    private EntryActivity entry;

    @Before
    public void setUp() throws Exception {
        AppRun.fresh();
        // channelData is a private field, so it is cleared by reflection.
        ReflectionHelpers.<HashMap<?, ?>>getField(VideoDataCenter.getInstance(), "channelData").clear();
    }

    @Test
    public void theTabShowsTheConfiguredChannelsAndACardPlaysInlineFillsItsRelatedRowAndStops() throws Exception {
        entry = AppRun.launch();
        // Waits until the config's channels are stored before the tab opens.
        AppRun.runUntil(() -> ChannelDao.loadChannels() != null);
        View tab = openTab();
        AppRun.runUntil(() -> !StandInServer.received("/user/feed/video").isEmpty() && AppRun.text(tab, BATTERY) != null);
        assertNotNull(AppRun.text(tab.findViewById(R.id.weixin_channelbar), "影视"));
        // The feed request's vchan param is JSON text; the first channel's id 201 is expected
        // here, and 202 after the switch below.
        assertEquals(201, new JSONObject(last("/user/feed/video").params.get("vchan")).getInt("id"));

        View card = card(tab);
        card.findViewById(com.video.R.id.fl_video_container).performClick();
        VideoPlayerManager player = VideoPlayerManager.getInstance();
        assertTrue(player.isPlaying());
        assertNotNull(AppRun.text(card.findViewById(com.video.R.id.fl_video_container), BATTERY));
        // Switching to the home tab must stop playback.
        entry.findViewById(R.id.tab_home).performClick();
        assertFalse(player.isPlaying());

        entry.findViewById(R.id.tab_video).performClick();
        card(tab).findViewById(com.video.R.id.fl_video_container).performClick();
        assertTrue(player.isPlaying());
        RecyclerView list = (RecyclerView) tab.findViewById(R.id.lv_news);
        // Scrolling one full list height moves the playing card away, which must stop playback;
        // scrolling back to position 0 brings the card again.
        list.scrollBy(0, list.getHeight());
        assertFalse(player.isPlaying());
        list.scrollToPosition(0);
        AppRun.runUntil(() -> AppRun.text(tab, BATTERY) != null);

        // The count taken before the tap lets the wait spot the related-article request this play
        // sends.
        int related = StandInServer.received("/resource/article/relative_article").size();
        card(tab).findViewById(com.video.R.id.fl_video_container).performClick();
        // the video ends: the player SDK tells that the related videos may show (the stand-in plays no media)
        AppRun.runUntil(() -> StandInServer.received("/resource/article/relative_article").size() > related);
        // Ten rounds of a 50 ms sleep followed by a main-looper idle let background work post its
        // results to the main thread before the listener is called.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The player's private mListener is fetched by reflection and told directly that the
        // related videos are ready.
        ReflectionHelpers.<VideoActionListener>getField(player, "mListener").onRecommendReady();
        View row = card(tab).findViewById(R.id.fl_video_container_sub);
        AppRun.runUntil(() -> AppRun.text(row, "篮球技巧：三步上篮教学") != null);
        assertTrue(player.isRecommendMode());
        View item = AppRun.text(row, "篮球技巧：三步上篮教学");
        while (item.getParent() != row) {
            item = (View) item.getParent();
        }
        // Drains every start recorded so far, so the next read returns the start made by this tap.
        while (shadowOf(entry).getNextStartedActivity() != null) {
            // earlier starts are not this tap's
        }
        item.performClick();
        assertEquals(TTNewsFirstReadActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());

        ((View) AppRun.text(tab.findViewById(R.id.weixin_channelbar), "搞笑").getParent()).performClick();
        AppRun.runUntil(() -> AppRun.text(tab, "搞笑短片：办公室日常") != null);
        assertEquals(202, new JSONObject(last("/user/feed/video").params.get("vchan")).getInt("id"));
    }

    @Test
    public void afterAnEmptyStartTheRetryFetchesTheConfigAndShowsTheChannels() throws Exception {
        StandInServer.stop();
        entry = AppRun.launch();
        View tab = openTab();
        // Waits until the refresh button exists and isShown is true, which also requires its
        // ancestors to be visible.
        AppRun.runUntil(() -> tab.findViewById(R.id.error_refresh) != null && tab.findViewById(R.id.error_refresh).isShown());

        StandInServer.start();
        tab.findViewById(R.id.error_refresh).performClick();
        AppRun.runUntil(() -> AppRun.text(tab, BATTERY) != null);
        assertNotNull(AppRun.text(tab.findViewById(R.id.weixin_channelbar), "搞笑"));
    }

    /** The card of the first video of the tab's list. */
    private static View card(View tab) {
        View card = AppRun.text(tab, BATTERY);
        // Climbs until the parent is the list itself, so the result is the list's direct child,
        // the card.
        while (card.getParent() != tab.findViewById(R.id.lv_news)) {
            card = (View) card.getParent();
        }
        return card;
    }

    private View openTab() {
        entry.findViewById(R.id.tab_video).performClick();
        // The main looper is idled so the video fragment has its view by the time it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return entry.getVideoFragment().getView();
    }

    private static StandInServer.Request last(String path) {
        List<StandInServer.Request> all = StandInServer.received(path);
        return all.get(all.size() - 1);
    }
}

/*
 * Checks, under Robolectric, how feed pages are merged and paged by stream id and how each
 * channel's cache is trimmed. The helpers build JSON arrays shaped like server articles and pass
 * them through WeixinTopicUtils.parseArticles, so the loader and NewsDao receive real FeedItem
 * lists. One shared PullDownCallback writes each merge outcome into a StringBuilder, so a single
 * string assertion checks a whole sequence of outcomes. Each test starts after AppRun.restart().
 */
package com.evrovan.weixintopic.read.cache;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.evrovan.base.db.DbManager;
import com.evrovan.ttnews.AppRun;
import com.evrovan.weixintopic.WeixinTopicUtils;
import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.read.entity.FeedItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the feed pages rest on: paging by stream id (ArticleListLoader) and the trimmed cache (NewsDao). */
@RunWith(RobolectricTestRunner.class)
public class FeedCacheTest {

    private static final ChannelEntity SPORTS = new ChannelEntity(6, -1, "体育");

    /**
     * JUnit builds a new instance for every test method, so the loader and the told buffer start
     * fresh in each test.
     */
    private final ArticleListLoader loader = new ArticleListLoader(RuntimeEnvironment.getApplication(), null);
    /**
     * Collects outcomes in order as "<count> merged;", "<count> replaced;" or "none;".
     */
    private final StringBuilder told = new StringBuilder();
    private final ArticleListContract.PullDownCallback callback = new ArticleListContract.PullDownCallback() {
        @Override
        public void onSuccess(int newItemCount, boolean isSameTailStreamId) {
            // The tests read a true flag as "put on top of what was shown" and a false flag as
            // "the list was replaced".
            told.append(newItemCount).append(isSameTailStreamId ? " merged;" : " replaced;");
        }

        @Override
        public void onNoChange() {
            told.append("none;");
        }

        @Override
        public void onFailure(boolean isNetworkError) {
        }
    };

    @Before
    public void setUp() {
        AppRun.restart();
    }

    @Test
    public void aNewerPageReachingTheShownStreamGoesOnTopAndOneWithAGapReplacesTheList() throws Exception {
        // Shown holds stream 10 (a, b) and stream 9 (c). The new page has stream 11 (n) and stream
        // 10, so it reaches the shown streams and goes on top.
        ArrayList<FeedItem> shown = items(10, "a", "b", 9, "c");
        loader.mergeAndNotify(items(11, "n", 10, "a", "b"), shown, callback);
        // n, then the "seen up to here" separator (no link), then what was shown
        assertEquals(Arrays.asList("n", null, "a", "b", "c"), links(shown));
        // Stream 13 shares no stream with the shown 11, 10 and 9, so this gap case replaces the
        // whole list with x.
        loader.mergeAndNotify(items(13, "x"), shown, callback);
        assertEquals(Arrays.asList("x"), links(shown));
        loader.mergeAndNotify(new ArrayList<FeedItem>(), shown, callback);
        // The expected counts are 3 for the overlapping page and 1 for the page x. The empty page
        // calls onNoChange instead of onSuccess.
        assertEquals("3 merged;1 replaced;none;", told.toString());
    }

    @Test
    public void oneOlderItemAfterAPullKeepsTheSeparatorAndCountsAsNew() throws Exception {
        ArrayList<FeedItem> shown = items(10, "a", "b");
        loader.mergeAndNotify(items(11, "n", 10, "a"), shown, callback);
        // With its last argument true, the single older item c is appended after b, the separator
        // stays, and the call is expected to return true.
        assertEquals(true, loader.mergeInto(shown, items(9, "c"), true));
        assertEquals(Arrays.asList("n", null, "a", "b", "c"), links(shown));
    }

    @Test
    public void storedItemsComeBackOneStreamAtATimeAfterTheLastShownOne() throws Exception {
        // Before anything is saved and with nothing shown, the expected start id is -1.
        assertEquals(-1, loader.getStartStreamId(new ArrayList<FeedItem>(), SPORTS));
        NewsDao.saveNews(items(12, "a", "b", 11, "c", "d", 10, "e"), SPORTS);
        // Streams 12, 11 and 10 are stored, and the newest, 12, is expected as the start.
        assertEquals(12, loader.getStartStreamId(new ArrayList<FeedItem>(), SPORTS));

        ArrayList<FeedItem> shown = loader.getLocalItems(new ArrayList<FeedItem>(), SPORTS);
        assertEquals(Arrays.asList("a", "b"), links(shown));
        // Given what is shown, the next call returns only the following stream, 11 (c, d). The
        // start id stays 12.
        shown.addAll(loader.getLocalItems(shown, SPORTS));
        assertEquals(Arrays.asList("a", "b", "c", "d"), links(shown));
        assertEquals(12, loader.getStartStreamId(shown, SPORTS));
    }

    @Test
    public void aChannelKeepsItsNewest160ItemsAndTheRecommendOne800() throws Exception {
        // Seconds 0..149, then 150..169, make 170 rows. The newest 160 are kept, so the oldest is
        // second 10.
        NewsDao.saveNews(page("s", 0, 150), SPORTS);
        NewsDao.saveNews(page("s", 150, 20), SPORTS);
        assertEquals("160 10", countAndOldest(SPORTS));
        // Another 170 rows at 500..669 push out all the older ones. The newest 160 start at second
        // 510.
        NewsDao.saveNews(page("t", 500, 170), SPORTS);
        assertEquals("160 510", countAndOldest(SPORTS));
        // The 200 rows stay below the recommend channel's 800 cap, so nothing is trimmed and the
        // oldest is second 0.
        NewsDao.saveNews(page("r", 0, 200), ChannelEntity.createRecommend());
        assertEquals("200 0", countAndOldest(ChannelEntity.createRecommend()));
    }

    /** Articles as the server sends them: stream ids (Integer) each followed by the links (String) of that stream. */
    private static ArrayList<FeedItem> items(Object... streamsAndLinks) throws Exception {
        JSONArray list = new JSONArray();
        // Strings that come before any Integer get stream 0.
        int stream = 0;
        for (Object o : streamsAndLinks) {
            if (o instanceof Integer) {
                stream = (Integer) o;
            } else {
                // Title and link are the same string, and pub_time is the base plus the stream id,
                // so a higher stream is also newer.
                list.put(new JSONObject().put("type", 0).put("title", o).put("link", o).put("stream_id", stream)
                        .put("pub_time", String.valueOf(1700000000 + stream)));
            }
        }
        return WeixinTopicUtils.parseArticles(list);
    }

    /** count items of one stream, published at second `from` on, newest first. */
    private static ArrayList<FeedItem> page(String prefix, int from, int count) throws Exception {
        JSONArray list = new JSONArray();
        // The loop counts down from the last second, so the newest item comes first. Every item is
        // in stream 1 and published at the base plus i.
        for (int i = from + count - 1; i >= from; i--) {
            list.put(new JSONObject().put("type", 0).put("title", prefix + i).put("link", prefix + i).put("stream_id", 1)
                    .put("pub_time", String.valueOf(1700000000 + i)));
        }
        return WeixinTopicUtils.parseArticles(list);
    }

    private static List<String> links(List<FeedItem> items) {
        List<String> links = new ArrayList<>();
        for (FeedItem item : items) {
            links.add(item.link);
        }
        return links;
    }

    /** How many items the channel keeps, and the second of the oldest. */
    private static String countAndOldest(ChannelEntity channel) {
        // The query counts the channel's rows by id and sub id. The oldest news_time minus the
        // base that page() used gives its second offset. The try-with-resources block closes the
        // cursor.
        try (Cursor c = DbManager.getSession2().rawQuery("SELECT COUNT(*), MIN(news_time) FROM ttnews WHERE channel_id=? AND channel_subid=?",
                new String[]{"" + channel.getChannelId(), "" + channel.getSubId()})) {
            c.moveToFirst();
            return c.getInt(0) + " " + (c.getLong(1) - 1700000000);
        }
    }
}

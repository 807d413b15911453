/*
 * Caches feed items per channel (channel id plus sub id) in one SQLite table, keyed by the MD5 of
 * each item's link, so saving the same link again replaces its row. saveNews trims the channel
 * toward a cap inside a transaction, then inserts the page. loadNews returns 16 rows at a time, in
 * the order from getOrderClause, starting after a given link. markVoted, isVoted and getReadNum
 * read or rewrite fields inside the stored JSON, and only for rows whose layoutType is 10.
 */
package com.evrovan.weixintopic.read.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evrovan.base.db.DbHelper;
import com.evrovan.base.db.DbManager;
import com.evrovan.weixintopic.WeixinTopicUtils;
import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.read.entity.FeedItem;
import com.taltevel.common.util.Md5Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDao {
    private static final String TABLE_TTNEWS = "ttnews";

    /**
     * Per-channel row caps: saveNews uses 800 for the recommend channel and 160 for every other
     * channel.
     */
    private static final int MAX_ARTICLE_COUNT_RECOMMEND = 800;
    private static final int MAX_ARTICLE_COUNT_OTHER = 160;

    /**
     * The UNIQUE md5 column is what lets CONFLICT_REPLACE in saveNews overwrite the existing row
     * for a link. stream_id is TEXT, so getOrderClause casts it before sorting.
     */
    public static String createTableSql() {
        return "CREATE" + " TABLE IF NOT EXISTS " + TABLE_TTNEWS
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "md5 TEXT UNIQUE,"
                + "channel_id INTEGER default 0 , "
                + "channel_subid INTEGER default 0 , "
                + "news_time TEXT ,"
                + "stream_id TEXT ,"
                + "readState INTEGER default 0 ,"
                + "layoutType INTEGER default 0 ,"
                + "content TEXT"
                + ")";
    }

    /**
     * Session used for reads, for the transaction in saveNews, and for trimOldest and
     * deleteChannel.
     */
    private static DbHelper.DbSession getDatabase() {
        return DbManager.getSession2();
    }

    private static DbManager getWriteDatabase() {
        return DbManager.getInstance();
    }

    /**
     * 在一个事务中保存频道的一页数据：超出上限时先删除该频道最旧的数据，再按倒序插入。
     */
    public static boolean saveNews(List<? extends FeedItem> list, ChannelEntity channel) {
        // Example: a page saved to a non-recommend channel is capped at 160.
        int maxArticleCount = MAX_ARTICLE_COUNT_RECOMMEND;
        if (!channel.isSameChannel(ChannelEntity.createRecommend())) {
            maxArticleCount = MAX_ARTICLE_COUNT_OTHER;
        }
        int size = list.size();

        getDatabase().beginTransaction();

        boolean result = true;
        try {
            // If the page alone reaches the cap, the channel is emptied and only the first
            // maxArticleCount items are kept. For example, 200 items in an ordinary channel keep
            // items 0 to 159.
            if (size >= maxArticleCount) {
                deleteChannel(channel);
                list = list.subList(0, maxArticleCount);
            } else {
                // Otherwise only the overflow is removed. For example, 150 stored rows plus 20 new
                // ones is 170, which is 10 over 160, so the 10 oldest rows are deleted.
                int count = countChannel(channel);
                if (count + size > maxArticleCount) {
                    int count_need_delete = count + size - maxArticleCount;
                    trimOldest(channel, count_need_delete);
                }
            }

            // Inserting from the last item to the first gives the first item the highest _id.
            // Among rows with equal stream_id it then sorts first under the _id DESC tiebreak.
            for (int i = list.size() - 1; i >= 0; i--) {
                FeedItem feed = list.get(i);
                // Items with layoutType -1 or 4 are never stored. They still count toward the trim
                // computed above.
                if (isSkippable(feed))
                    continue;
                getWriteDatabase().getSession().insertWithConflict(TABLE_TTNEWS, null,
                        toContentValues(channel, feed),
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Reached only when nothing above threw. Any exception leaves the transaction
            // unmarked, so endTransaction rolls it back and the method returns false.
            getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            getDatabase().endTransaction();
        }
        return result;
    }

    private static boolean isSkippable(FeedItem feed) {
        return feed.layoutType == -1 || feed.layoutType == 4;
    }

    @NonNull
    private static ContentValues toContentValues(ChannelEntity channel, FeedItem entity) {
        // The md5 of the link is the row key used by every lookup. content holds the full JSON
        // from toJson, which loadNews parses back.
        ContentValues values = new ContentValues();
        values.put("md5", toMd5Key(entity.link));
        values.put("channel_id", channel.getChannelId());
        values.put("channel_subid", channel.getSubId());
        values.put("news_time", entity.timestamp);
        values.put("stream_id", entity.streamId);
        values.put("readState", entity.readState);
        values.put("layoutType", entity.layoutType);
        values.put("content", entity.toJson().toString());
        return values;
    }


    /**
     * Deletes the count rows of this channel with the smallest news_time. Errors are printed and
     * swallowed, so saveNews goes on to insert even if the trim failed.
     */
    private static void trimOldest(ChannelEntity channel, int count) {
        try {
            String sql = "DELETE FROM ttnews WHERE _ID IN "
                    + "(SELECT _ID FROM ttnews WHERE channel_id=" + channel.getChannelId()
                    + " AND channel_subid=" + channel.getSubId()
                    + " ORDER BY news_time LIMIT 0," + count + ")";
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void deleteChannel(ChannelEntity channel) {
        getDatabase().delete(
                TABLE_TTNEWS,
                "channel_id=? AND channel_subid=?",
                new String[]{"" + channel.getChannelId(), "" + channel.getSubId()});
    }

    /**
     * Returns 0 when the query yields no row. Query exceptions are not caught here; they reach
     * saveNews's catch and roll back the save.
     */
    private static int countChannel(ChannelEntity channel) {
        Cursor c = null;
        int count = 0;
        try {
            c = getDatabase()
                    .rawQuery(
                            String.format("SELECT COUNT(*) FROM %s WHERE %s=? AND %s=?",
                                    TABLE_TTNEWS, "channel_id", "channel_subid"),
                            new String[]{"" + channel.getChannelId(), "" + channel.getSubId()});
            if (c.moveToNext()) {
                count = c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return count;
    }


    /**
     * load previous news
     */
    public static ArrayList<FeedItem> loadNews(ChannelEntity channel, String link) {

        Cursor c = null;

        ArrayList<FeedItem> list = new ArrayList<>();

        try {
            // start_idx is the 1-based position of the link, so the page begins just after it. For
            // example, a link at the third position gives LIMIT 3,16, which is rows four to
            // nineteen. An empty or unknown link gives 0, the first page.
            int start_idx = findPosition(channel, link);
            String sql = String.format(
                    "SELECT * FROM %s  WHERE channel_id=" + channel.getChannelId() + " AND channel_subid=" + channel.getSubId() + " ORDER BY " + getOrderClause() + " LIMIT " + start_idx + ",16", TABLE_TTNEWS);
            // Any failure ends the loop, and the items collected so far are returned, possibly
            // none.
            c = getDatabase().rawQuery(sql, null);
            while (c.moveToNext()) {
                String content = c.getString(c.getColumnIndex("content"));
                FeedItem item = null;
                try {
                    JSONObject object = new JSONObject(content);
                    // The JSON's "type" field selects the parser. Rows that fail to parse, or that
                    // parse to null, are skipped.
                    item = WeixinTopicUtils.parseArticleByType(object, object.optInt("type"));
                } catch (JSONException e) {
                }
                if (item != null) {
                    // readState comes from its own column, not the JSON, so changes made by
                    // updateReadState show up here.
                    item.readState = c.getInt(c.getColumnIndex("readState"));
                    list.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return list;
    }

    /**
     * Walks every row of the channel in the same order as loadNews and compares md5 values one by
     * one. It returns the 1-based index of the first match, or 0 when the link is empty, not
     * found, or an error occurs.
     */
    private static int findPosition(ChannelEntity channel, String link) {
        Cursor c = null;
        int count = 0;

        if (!TextUtils.isEmpty(link)) {
            try {
                String md5 = toMd5Key(link);
                String[] whereArgs = {channel.getChannelId() + "", channel.getSubId() + ""};
                c = getDatabase().queryWithLimit(TABLE_TTNEWS,
                        null, "channel_id =? and channel_subid =?", whereArgs, null, null, getOrderClause(), null);
                if (c != null && c.moveToFirst()) {
                    int total = c.getCount();
                    for (int i = 0; i < total; i++) {
                        String result = c.getString(c.getColumnIndex("md5"));
                        if (result.equals(md5)) {
                            count = i + 1;
                            break;
                        }
                        c.moveToNext();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return count;
    }

    /***
     * 标记为已投票，并增加阅读量
     * @param url
     */
    public static void markVoted(String url) {

        Cursor c = null;
        try {
            // The lookup matches on the md5 of the url, and only the first matching row is read.
            String md5 = toMd5Key(url);
            String[] columns = new String[]{"content", "layoutType"};
            c = getDatabase().query(TABLE_TTNEWS,
                    columns, "md5=?", new String[]{md5}, null,
                    null, null);
            if (c != null && c.moveToFirst()) {
                String content = c.getString(c.getColumnIndex("content"));
                int layoutType = c.getInt(c.getColumnIndex("layoutType"));
                // Only layoutType 10 rows are changed. They are marked voted and read_num goes up
                // by one; a missing read_num reads as 0 and becomes 1. Every call adds one more,
                // whether or not the row was already voted.
                if (layoutType == 10) {
                    JSONObject obj = new JSONObject(content);
                    obj.put("is_voted", 1);
                    int readNum = obj.optInt("read_num");
                    readNum++;
                    obj.put("read_num", readNum);
                    ContentValues values = new ContentValues();
                    values.put("content", obj.toString());
                    getWriteDatabase().update(TABLE_TTNEWS, values, "md5=?",
                            new String[]{md5});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /***
     * 是否已经投票
     * @param url
     * @return
     */
    public static boolean isVoted(String url) {

        boolean isVoted = false;
        Cursor c = null;
        try {
            // Returns false when no row matches, the layout is not 10, or the JSON fails to parse.
            String md5 = toMd5Key(url);
            String[] columns = new String[]{"content", "layoutType"};
            c = getDatabase().query(TABLE_TTNEWS,
                    columns, "md5=?", new String[]{md5}, null,
                    null, null);
            if (c != null && c.moveToFirst()) {
                String content = c.getString(c.getColumnIndex("content"));
                int layoutType = c.getInt(c.getColumnIndex("layoutType"));
                if (layoutType == 10) {
                    JSONObject obj = new JSONObject(content);
                    isVoted = (obj.optInt("is_voted") == 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return isVoted;
    }

    /***
     * 获取某条微信的阅读量
     * @param url
     * @return
     */
    public static int getReadNum(String url) {
        int readNum = 0;
        Cursor c = null;
        try {
            // Returns 0 when no row matches, the layout is not 10, read_num is absent, or parsing
            // fails.
            String md5 = toMd5Key(url);
            String[] columns = new String[]{"content", "layoutType"};
            c = getDatabase().query(TABLE_TTNEWS,
                    columns, "md5=?", new String[]{md5}, null,
                    null, null);
            if (c != null && c.moveToFirst()) {
                String content = c.getString(c.getColumnIndex("content"));
                int layoutType = c.getInt(c.getColumnIndex("layoutType"));
                if (layoutType == 10) {
                    JSONObject obj = new JSONObject(content);
                    readNum = obj.optInt("read_num");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return readNum;
    }

    /**
     * Under getOrderClause the first row holds the largest numeric stream_id. Returns -1 when the
     * channel has no rows or the query throws.
     */
    public static int getLatestStreamId(ChannelEntity channel) {
        Cursor c = null;
        int streamId = 0;
        try {
            c = getDatabase().queryWithLimit(TABLE_TTNEWS, new String[]{"stream_id"},
                    "channel_id=? AND channel_subid=?",
                    new String[]{channel.getChannelId() + "", channel.getSubId() + ""},
                    null, null, getOrderClause(), "0,1");
            if (c.moveToNext()) {
                streamId = c.getInt(0);
            } else {
                streamId = -1;
            }
        } catch (Exception e) {
            streamId = -1;
        } finally {
            if (c != null) c.close();
        }
        return streamId;
    }

    /**
     * 按 stream_id 的数值从大到小排序，相同时按 _id 从大到小排序。
     */
    @NonNull
    private static String getOrderClause() {
        // Without the CAST, the TEXT column would compare as strings, and "9" would sort above
        // "10".
        return "CAST(" + "stream_id" + " AS INTEGER)" + " DESC, " + "_id" + " DESC";
    }


    /**
     * The argument is passed through toMd5Key again, so callers must pass the raw link like the
     * other lookups, not a hash.
     */
    public static void updateReadState(String articleMd5, int readState) {
        ContentValues values = new ContentValues();
        values.put("readState", readState);
        getWriteDatabase().update(TABLE_TTNEWS, values, "md5=?", new String[]{toMd5Key(articleMd5)});
    }

    /**
     * 删除指定url的微信，
     *
     * @param url
     * @return 删除结果
     */
    public static boolean deleteNews(String url) {
        // Returns whatever DbManager.delete reports for the md5 of this url.
        return getWriteDatabase().delete(TABLE_TTNEWS, "md5=?", new String[]{toMd5Key(url)});
    }

    /**
     * An empty result from Md5Util, including null, becomes "". Such keys then match only rows
     * whose md5 is also "".
     */
    private static String toMd5Key(String url) {
        String md5 = Md5Util.md5(url);
        return TextUtils.isEmpty(md5) ? "" : md5;
    }
}

/*
 * Caches subscription accounts in one SQLite table, each row holding an entity serialized as JSON,
 * a category and, optionally, a JSON array of that account's articles. replaceAll wipes the table
 * and refills it inside one transaction: the top list and the subscribe list are both written
 * under category 1, the bottom list under category 2, and every row goes through insertRow.
 * queryByCategory reads one category back, newest update_time first, and rebuilds each entity and
 * its articles from the stored JSON. deleteItem removes the rows matching an entity's id, its type
 * and a category. Inserts and deletes go through DbManager.getInstance(), while transactions and
 * the query use DbManager.getSession2().
 */
package com.evrovan.weixintopic.sub;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.evrovan.base.db.DbHelper.DbSession;
import com.evrovan.base.db.DbManager;
import com.evrovan.weixintopic.WeixinTopicUtils;
import com.evrovan.weixintopic.read.entity.FeedItem;
import com.evrovan.weixintopic.read.entity.SubscribeEntity;
import com.taltevel.common.util.ListUtil;

/**
 * 订阅号数据库
 */
public class SubscribeDao {
    /**
     * Table and column names shared by the schema, the inserts, the delete selection and the
     * query; renaming one changes the SQL in every method here.
     */
    public static final String TABLE_NAME = "sub";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_UPDATE_TIME = "update_time";
    public static final String COLUMN_CATEGORY = "category";
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_NEWS_CONTENT = "news_content";

    private static DbSession getTransactionDb() {
        return DbManager.getSession2();
    }

    private static DbManager getDbHelper() {
        return DbManager.getInstance();
    }


    /**
     * _id is only a surrogate key, and id has no UNIQUE constraint, so one account can appear in
     * several rows, for example under both categories. update_time is TEXT, so ORDER BY on it
     * compares strings.
     */
    public static String createTableSql() {
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COLUMN_ID + " TEXT ,"
                + COLUMN_TYPE + " INTEGER NOT NULL , "
                + COLUMN_UPDATE_TIME + " TEXT ,"
                + COLUMN_CATEGORY + " INTEGER NOT NULL , "
                + COLUMN_CONTENT + " TEXT ,"
                + COLUMN_NEWS_CONTENT + " TEXT"
                + ")";
    }

    /**
     * 更新所有订阅号(包括订阅list和top list和bottom list)
     *
     * @param list          订阅list
     * @param topTopList    top list
     * @param bottomTopList bottom list
     */
    public static void replaceAll(List<SubscribeWithArticles> list, List<SubscribeEntity> topTopList, List<SubscribeEntity> bottomTopList) {
        // Clearing and all three inserts share this transaction, and a throw in any step skips
        // setTransactionSuccessful before endTransaction runs.
        DbSession session = getTransactionDb();
        session.beginTransaction();
        try {
            // Clearing first makes this a full replacement: rows missing from the new lists are
            // gone afterwards.
            clearTable();
            //插入top列表
            insertTopicItems(topTopList, 1);
            //插入订阅列表
            insertSubscribes(list, 1);
            //插入bottom列表
            insertTopicItems(bottomTopList, 2);
            session.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
            session.endTransaction();
        }
    }

    /**
     * 按类型查询订阅号
     *
     * @param category 订阅号类型 1=top,2=bottom
     */
    public static List<SubscribeWithArticles> queryByCategory(int category) {
        // Sorting uses update_time, not insertion order, so the top, subscribe and bottom lists
        // stored under category 1 come back interleaved by time.
        String orderBy = COLUMN_UPDATE_TIME + " DESC";
        Cursor cursor = null;
        List<SubscribeWithArticles> results = new ArrayList<>();
        try {
            // category is bound as a string argument; SQLite's integer affinity on the column lets
            // it match the stored numbers.
            cursor = getTransactionDb().query(TABLE_NAME, null, COLUMN_CATEGORY + "=?", new String[]{category + ""}, null, null, orderBy);
            while (cursor.moveToNext()) {
                String content = cursor.getString(cursor.getColumnIndex(COLUMN_CONTENT));
                SubscribeEntity entity = SubscribeEntity.fromJson(new JSONObject(content));
                String news = cursor.getString(cursor.getColumnIndex(COLUMN_NEWS_CONTENT));
                List<FeedItem> items = new ArrayList<>();
                // A null or empty news_content, which insertRow leaves for topic items and for
                // subscribes without articles, gives an empty article list.
                if (!TextUtils.isEmpty(news)) {
                    JSONArray array = new JSONArray(news);
                    int count = array.length();
                    for (int i = 0; i < count; i++) {
                        JSONObject object = array.optJSONObject(i);
                        FeedItem feedItem = WeixinTopicUtils.parseArticle(object);
                        // Articles that parseArticle cannot turn into a FeedItem are skipped, and
                        // the rest of the row is still kept.
                        if (feedItem != null) {
                            items.add(feedItem);
                        }
                    }
                }
                results.add(new SubscribeWithArticles(entity, items));

            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Holds only the rows parsed before any failure, and is empty when nothing matched or the
        // query failed at once.
        return results;
    }

    /**
     * 删除秀肌list中的条目
     *
     * @param entity    要删除的条目
     * @param type      类型,同COLUMN_CATEGORY，1=top,2=bottom
     * @return 是否更新成功
     */
    public static boolean deleteItem(SubscribeEntity entity, int type) {
        // A row must match entity.id, entity.type and the given category together, so the same
        // account stored under the other category stays.
        return getDbHelper().delete(TABLE_NAME, COLUMN_ID + "=? AND " + COLUMN_TYPE + "=? AND " + COLUMN_CATEGORY + "=?", new String[]{entity.id, entity.type + "", type + ""});
    }

    @VisibleForTesting
    static void insertTopicItems(final List<SubscribeEntity> items, int category) {
        // A list ListUtil.isEmpty accepts returns before any transaction is opened.
        if (ListUtil.isEmpty(items)) return;
        DbSession session = getTransactionDb();
        session.beginTransaction();
        try {
            for (SubscribeEntity entity : items) {
                // Topic items carry no articles, so news_content stays unset for them.
                insertRow(entity, null, category);
            }
            session.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
            session.endTransaction();
        }
    }

    @VisibleForTesting
    static void insertSubscribes(final List<SubscribeWithArticles> items, int category) {
        if (ListUtil.isEmpty(items)) return;
        DbSession session = getTransactionDb();
        session.beginTransaction();
        try {
            for (SubscribeWithArticles subscribe : items) {
                insertRow(subscribe.entity, subscribe.getArticles(), category);
            }
            session.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
            session.endTransaction();
        }
    }

    @VisibleForTesting
    static void clearTable() {
        // A null where clause deletes every row in every category.
        getDbHelper().delete(TABLE_NAME, null, null);
    }

    /**
     * category comes from the caller rather than the entity. news_content is written only for a
     * non-empty article list, and queryByCategory reads its absence back as an empty list.
     */
    private static boolean insertRow(SubscribeEntity entity, List<FeedItem> articles, int category) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, entity.id);
        values.put(COLUMN_TYPE, entity.type);
        values.put(COLUMN_UPDATE_TIME, entity.updateTime);
        values.put(COLUMN_CATEGORY, category);
        values.put(COLUMN_CONTENT, entity.toJson().toString());
        if (ListUtil.isNotEmpty(articles)) {
            values.put(COLUMN_NEWS_CONTENT, ListUtil.toJsonArray(articles).toString());
        }
        return getDbHelper().insert(TABLE_NAME, values);
    }
}

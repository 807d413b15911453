/*
 * Keeps favourited news in the wechat_news_favor SQLite table and mirrors its news_link column in
 * a static in-memory list, so membership checks don't need a query. countSavedLinks or isSaved
 * loads that list the first time either is called. The add methods put a link in the list before
 * inserting and take it out again if the insert fails, removeFavorite drops the link before
 * deleting rows, and readItems adds each link it reads. The cache helpers do nothing while the
 * list is still null. Pages are read eight rows at a time, ordered by favor_time descending.
 */
package com.evrovan.weixintopic.fav;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.evrovan.base.db.DbManager;
import com.evrovan.weixintopic.read.entity.NewsEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 新闻收藏Dao
 */

public class FavoriteNewsDao {

    /**
     * Cached news_link values shared by all callers; null until first loaded, and a load that
     * yields null leaves it null, so the next count or check queries again.
     */
    private static ArrayList<String> savedLinks = null;

    /**
     * IF NOT EXISTS makes running this again against an existing table harmless; favor_time holds
     * milliseconds as text, while is_tv and type hold the entity's videoType and layoutType.
     */
    public static String createTableSql() {
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS ").append("wechat_news_favor")
                .append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("news_link").append(" TEXT,")
                .append("open_link").append(" TEXT,")
                .append("news_title").append(" TEXT,")
                .append("news_channel").append(" TEXT,")
                .append("image_urls").append(" TEXT,")
                .append("news_source").append(" TEXT,")
                .append("favor_time").append(" TEXT,")
                .append("type").append(" INTEGER,")
                .append("is_tv").append(" INTEGER")
                .append(")");

        return sb.toString();
    }

    // deal with link cache
    public static int countSavedLinks(Context context) {
        if (null == context) {
            return 0;
        }

        if (null == savedLinks) {
            savedLinks = loadSavedLinks(context);
        }
        return null == savedLinks ? 0 : savedLinks.size();
    }

    /**
     * Exact string match against the cached links; a null context or an empty key is never
     * reported as saved.
     */
    public static boolean isSaved(Context context, String favoriteKey) {
        if (null == context || TextUtils.isEmpty(favoriteKey)) {
            return false;
        }

        if (null == savedLinks) {
            savedLinks = loadSavedLinks(context);
        }

        return null == savedLinks ? false : savedLinks.contains(favoriteKey);
    }

    /**
     * Adds a link at most once; does nothing before the cache is loaded, so it never starts a
     * partial list that would hide rows not yet read.
     */
    private static void cacheLink(String link) {
        if (TextUtils.isEmpty(link) || savedLinks == null) {
            return;
        }

        if (!savedLinks.contains(link)) {
            savedLinks.add(link);
        }
    }

    /**
     * Removes one occurrence of the link; also does nothing while the cache is unloaded.
     */
    private static void uncacheLink(String link) {
        if (TextUtils.isEmpty(link) || savedLinks == null) {
            return;
        }

        if (savedLinks.contains(link)) {
            savedLinks.remove(link);
        }
    }

    /**
     * Each row adds one entry, so duplicate rows give duplicate entries. Returns null if there is
     * no cursor or the query throws, an empty list for an empty table, and whatever was read so
     * far if a later row throws; the cursor is closed in every case.
     */
    private static ArrayList<String> loadSavedLinks(Context context) {
        ArrayList<String> result = null;
        Cursor cursor = null;

        try {
            String[] projection = new String[]{
                    "news_link"
            };

            cursor = DbManager.getInstance(context).getSession()
                    .query("wechat_news_favor", projection, null, null, null, null, null);

            if (null != cursor) {
                result = new ArrayList<String>();

                if (cursor.moveToFirst()) {
                    do {
                        String link = cursor.getString(cursor
                                .getColumnIndex("news_link"));
                        result.add(link);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Skips start rows and returns up to eight; e.g. start 16 gives the third page, rows 17 to 24.
     * readItems closes the cursor.
     */
    public static List<FavoriteNewsItem> queryPage(Context context, int start) {
        String sql = "select * from " + "wechat_news_favor" + " order by " + "favor_time" + " DESC" + " Limit 8 Offset " + String.valueOf(start);
        Cursor cursor = DbManager.getInstance(context).getSession().rawQuery(sql, null);
        return readItems(cursor);
    }

    /**
     * Returns null for a null cursor, an empty list when there are no rows, and the items read so
     * far if a row throws. Each link read is also added to the cache. image_urls goes through
     * NewsEntity.splitList, while inserts write it with NewsEntity.joinList.
     */
    private static List<FavoriteNewsItem> readItems(Cursor cursor) {
        List<FavoriteNewsItem> result = null;

        try {
            if (null != cursor) {
                result = new ArrayList<FavoriteNewsItem>();

                if (cursor.moveToFirst()) {
                    do {
                        String link = cursor.getString(cursor.getColumnIndex("news_link"));
                        String openUrl = cursor.getString(cursor.getColumnIndex("open_link"));
                        String title = cursor.getString(cursor.getColumnIndex("news_title"));
                        String news_channel = cursor.getString(cursor.getColumnIndex("news_channel"));
                        String pic = cursor.getString(cursor.getColumnIndex("image_urls"));
                        String sourse = cursor.getString(cursor.getColumnIndex("news_source"));
                        String typeText = cursor.getString(cursor.getColumnIndex("favor_time"));
                        int tv_flag = cursor.getInt(cursor.getColumnIndex("is_tv"));
                        int type = cursor.getInt(cursor.getColumnIndex("type"));

                        FavoriteNewsItem item = new FavoriteNewsItem();
                        item.link = link;
                        item.openLink = openUrl;
                        item.title = title;
                        item.pubSource = sourse;
                        item.imageList = NewsEntity.splitList(pic);
                        item.favorTime = typeText;
                        item.videoType = tv_flag;
                        item.layoutType = type;

                        result.add(item);
                        cacheLink(link);

                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * An already saved link returns true with no second insert. The isSaved call has just tried to
     * load the cache, so cacheLink normally takes effect. The link is then cached before the
     * insert so isSaved answers true at once, and it is uncached if the insert reports failure.
     */
    public static boolean addFavorite(Context context, NewsEntity newsEntity) {
        if (null == context || null == newsEntity) {
            return false;
        }

        if (isSaved(context, newsEntity.link)) {
            return true;
        }

        cacheLink(newsEntity.link);

        ContentValues values = new ContentValues();
        values.put("news_link", newsEntity.link);
        values.put("open_link", newsEntity.openLink);
        values.put("news_title", newsEntity.title);
        values.put("image_urls", NewsEntity.joinList(newsEntity.imageList));
        values.put("news_source", newsEntity.pubSource);
        values.put("favor_time", "" + System.currentTimeMillis());
        values.put("is_tv", newsEntity.videoType);
        values.put("type", newsEntity.layoutType);
        boolean b=DbManager.getInstance(context).insert("wechat_news_favor", values);
        if (!b) {
            uncacheLink(newsEntity.link);
        }

        return b;
    }

    /**
     * Same flow as the NewsEntity overload, but it stores the item's own favorTime instead of the
     * current time, so a re-saved item keeps its place in the time-ordered pages.
     */
    public static boolean addFavorite(Context context, FavoriteNewsItem newsEntity) {
        if (null == context || null == newsEntity) {
            return false;
        }

        if (isSaved(context, newsEntity.link)) {
            return true;
        }

        cacheLink(newsEntity.link);

        ContentValues values = new ContentValues();
        values.put("news_link", newsEntity.link);
        values.put("open_link", newsEntity.openLink);
        values.put("news_title", newsEntity.title);
        values.put("image_urls", NewsEntity.joinList(newsEntity.imageList));
        values.put("news_source", newsEntity.pubSource);
        values.put("favor_time", newsEntity.favorTime);
        values.put("is_tv", newsEntity.videoType);
        values.put("type", newsEntity.layoutType);
        boolean b=DbManager.getInstance(context).insert("wechat_news_favor", values);
        if (!b) {
            uncacheLink(newsEntity.link);
        }

        return b;
    }

    /**
     * Individual false results are ignored. An exception stops the loop, so earlier items stay
     * saved and later ones are not added. A null or empty list does nothing.
     */
    public static void addFavorites(Context context, List<FavoriteNewsItem> newsEntities) {
        if (null != context && newsEntities != null && newsEntities.size() > 0) {
            try {
                for (FavoriteNewsItem in : newsEntities) {
                    addFavorite(context, in);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The cache entry goes first, then every row with exactly this news_link is deleted.
     * sqlEscapeString quotes the link and doubles inner quotes, so a'b becomes 'a''b'.
     */
    public static boolean removeFavorite(Context context, String link) {
        if (null == context || TextUtils.isEmpty(link)) {
            return false;
        }

        // uncache link
        uncacheLink(link);

        String sql="DELETE FROM "+"wechat_news_favor"+" WHERE "+"news_link"+" = "+DatabaseUtils.sqlEscapeString(link);
        return DbManager.getInstance(context).execute(sql);
    }
}

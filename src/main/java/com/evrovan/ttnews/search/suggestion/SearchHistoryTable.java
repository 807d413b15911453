/*
 * Stores search queries in a database table and reads them back as suggestion items for history
 * and suggestion lists. One lazily created instance holds a single database session. insertRecord
 * writes rows with the type column left at its default, and clearRecords deletes rows by type. The
 * query methods turn matching rows into emphasized SuggestionItemView objects through parseCursor.
 * Errors are caught and printed, so a failed query gives callers a null list rather than an
 * exception.
 */
package com.evrovan.ttnews.search.suggestion;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;

import com.evrovan.app.SogouApplication;
import com.evrovan.base.db.DbManager;
import com.evrovan.base.db.DbHelper.DbSession;
import com.evrovan.log.Logger;
import com.evrovan.ttnews.search.suggestion.item.SuggestionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录搜索历史，供搜索推荐使用 和实现搜索历史功能。
 */
public class SearchHistoryTable {

	private DbSession database = null;
	private static final String SEARCH_RECORD_TABLE_NAME = "search_info";
	private static final String SEARCH_RECORD_COLUMN_KEYWORD_NAME = "query";
	private static final String SEARCH_RECORD_COLUMN_CHANNEL_NAME = "channel";
    private static final String SEARCH_RECORD_COLUMN_URL_NAME = "url";
    private static final String SEARCH_RECORD_COLUMN_TYPE_NAME = "type";
	private static final String SEARCH_RECORD_COLUMN_TIMESTAMP_NAME = "time_stamp";
	
	private static SearchHistoryTable instance;
	
	/**
	 * Builds the CREATE TABLE statement. IF NOT EXISTS lets it run again on an existing database
	 * without error, and the timestamp and type columns are TEXT defaulting to 0.
	 */
	public static String getCreateTableSql() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ").append(SEARCH_RECORD_TABLE_NAME)
				.append(" (_id INTEGER PRIMARY KEY , ")
				.append(SEARCH_RECORD_COLUMN_KEYWORD_NAME).append(" TEXT , ")
				.append(SEARCH_RECORD_COLUMN_CHANNEL_NAME).append(" TEXT , ")
				.append(SEARCH_RECORD_COLUMN_URL_NAME).append(" TEXT , ")
				.append(SEARCH_RECORD_COLUMN_TIMESTAMP_NAME).append(" TEXT DEFAULT 0, ")
				.append(SEARCH_RECORD_COLUMN_TYPE_NAME).append(" TEXT DEFAULT 0")
				.append(")");
		return buffer.toString();
	}
	
	private SearchHistoryTable() {
		super();
		database = DbManager.getInstance(SogouApplication.getInstance())
				.getSession();
	}
	
	/**
	 * Synchronized so that two threads calling at once cannot each build an instance.
	 */
	public synchronized static SearchHistoryTable getInstance(){
		if (instance == null) {
			instance = new SearchHistoryTable();
		}
		return instance;
	}
	
	public void insertRecord(String query, int channel, long currentTime) {
		try {
			ContentValues cv = new ContentValues();
			// A null query is stored as an empty string. Type is not set, so the column default 0
			// applies and the row counts as a type-0 record for queries and clearing.
			cv.put(SEARCH_RECORD_COLUMN_KEYWORD_NAME, query == null ? "" : query);
			cv.put(SEARCH_RECORD_COLUMN_CHANNEL_NAME, channel);
		    cv.put(SEARCH_RECORD_COLUMN_TIMESTAMP_NAME, currentTime);
		    database.insertOrThrow(SEARCH_RECORD_TABLE_NAME, null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		}
	}

	/***
	 * 清除搜索历史
	 * 
	 * @param type 1：清除type为1的记录，其他：清除type为空或0的记录
	 */
	public void clearRecords(int type) {
		Logger.logDebug("SearchHistoryTable -> clearSearchRecordFromDB.");
		try {
			String sql;
			if (type == 1) {
				sql = "DELETE FROM " + SEARCH_RECORD_TABLE_NAME + " WHERE " + SEARCH_RECORD_COLUMN_TYPE_NAME + "=" + "1";
			} else {
				sql =  "DELETE FROM " + SEARCH_RECORD_TABLE_NAME + " WHERE " + SEARCH_RECORD_COLUMN_TYPE_NAME + " is null or " + SEARCH_RECORD_COLUMN_TYPE_NAME + "=" + "0";
			}
			database.execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (database != null) {
			}
		}
	}
	
	public List<SuggestionItem> queryAllRecords(int channel) {
		Logger.logDebug("SearchHistoryTable -> queryAllSearchRecords.");
		// An empty query selects the branch that lists each distinct type-0 query.
		return querySearchRecords("", channel);
	}
	
	public List<SuggestionItem> querySearchRecords(String query, int channel) {
		List<SuggestionItem> list = null;
		Logger.logDebug("SearchHistoryTable -> querySearchRecords query /channel: "
				+ query + "/" + channel);
		String sql = "";
		String selectionArgs[] = null;
		Cursor cursor = null;
		try {
			// A non-empty query does a substring match on the query column over type-0 or
			// null-type rows, with no de-duplication or ordering.
			if (!TextUtils.isEmpty(query)) {
				sql = "select "
						+ SEARCH_RECORD_COLUMN_KEYWORD_NAME
						+ ", "
						+ SEARCH_RECORD_COLUMN_CHANNEL_NAME
						+ ", "
						+ SEARCH_RECORD_COLUMN_TIMESTAMP_NAME
						+ " from " + SEARCH_RECORD_TABLE_NAME + " where (" + SEARCH_RECORD_COLUMN_TYPE_NAME + " is null or " + SEARCH_RECORD_COLUMN_TYPE_NAME + "=0) and "
						+ SEARCH_RECORD_COLUMN_KEYWORD_NAME + " like ? "
						+ " ESCAPE '/'";

				// 转义LIKE中的特殊字符
				String queryPinYin = query.replace("/", "//").replace("'", "/'").replace("%", "/%").replace("_", "/_");
				// Example: "50%_a" becomes "50/%/_a", giving the argument "%50/%/_a%", which
				// matches the ESCAPE '/' clause. Trimming happens after the escaping.
				queryPinYin = queryPinYin.trim();
				selectionArgs = new String[] { "%" + queryPinYin + "%"};
			} else {
				// Only the row with the largest _id for each distinct query text is kept, sorted
				// newest timestamp first, with the larger _id breaking ties.
				sql = "select " + SEARCH_RECORD_COLUMN_KEYWORD_NAME + ", "
						+ SEARCH_RECORD_COLUMN_CHANNEL_NAME + ", "
						+ SEARCH_RECORD_COLUMN_TIMESTAMP_NAME
						+ " from " + SEARCH_RECORD_TABLE_NAME + " where (" + SEARCH_RECORD_COLUMN_TYPE_NAME + " is null or " 
						+ SEARCH_RECORD_COLUMN_TYPE_NAME + "=0) and _id in ( select max("
								+ "_id) from " + SEARCH_RECORD_TABLE_NAME
								+ " group by "
						+ SEARCH_RECORD_COLUMN_KEYWORD_NAME + " )"
						+ " order by " + SEARCH_RECORD_COLUMN_TIMESTAMP_NAME + " desc,"
						+ "_id desc";
			}
			Logger.logDebug("SearchHistoryTable -> querySearchRecords sql : " + sql);
			cursor = database.rawQuery(sql, selectionArgs);
			// If rawQuery or parsing throws, list stays null; no matching rows gives an empty list
			// instead.
			list = parseCursor(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// parseCursor may already have closed the cursor, so isClosed prevents a second close.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return list;
	}
	
	private List<SuggestionItem> parseCursor(Cursor cursor) {
		Logger.logDebug("SearchHistoryTable -> parseCursorToSuggestionList.");
		List<SuggestionItem> list = new ArrayList<SuggestionItem>();
		// The cursor is closed here only when it had rows; an empty cursor is left for the
		// caller's finally block.
		if (cursor != null && cursor.getCount() > 0) {
			try {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					// Each row becomes an emphasized item with text and timestamp but no keyword,
					// so createView adds no bold span.
					SuggestionItemView suggestionItem = new SuggestionItemView();
					suggestionItem.setEmphasized(true);
					suggestionItem.setText(cursor.getString(cursor
							.getColumnIndex(SEARCH_RECORD_COLUMN_KEYWORD_NAME)));
					suggestionItem.setTimestamp(cursor.getLong(cursor
							.getColumnIndex(SEARCH_RECORD_COLUMN_TIMESTAMP_NAME)));
					list.add(suggestionItem);
					cursor.moveToNext();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return list;
	}
	
}

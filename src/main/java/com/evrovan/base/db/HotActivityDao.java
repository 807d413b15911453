/*
 * Keeps the hot-activity list in the hot_activity table. saveActivities replaces the table
 * contents with rows parsed from a JSON array, and loadActivities reads them back as
 * HotActivityItem objects, keeping only those whose isExpired returns false. Both go through
 * DbManager's shared session.
 */
package com.evrovan.base.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.evrovan.ttnews.profile.HotActivityItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotActivityDao {

	public static String createTableSql() {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS ").append("hot_activity").append(" (");
		sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("activity_id").append(" TEXT,");
		sb.append("text").append(" TEXT,");
		sb.append("url").append(" TEXT,");
		// The boolean flag is stored as 1 or 0.
		sb.append("is_hot").append(" INTEGER,");
		sb.append("start_time").append(" TEXT,");
		sb.append("end_time").append(" TEXT");
		sb.append(")");
		return sb.toString();
	}

	public static void saveActivities(JSONArray json) {
		try {
			DbHelper.DbSession Session = DbManager.getSession2();
			// The table is emptied before parsing, so a JSON error partway, such as a missing key
			// making getString throw, leaves only the items before it; a null array is caught
			// after the clear and leaves the table empty.
			Session.clearTable("hot_activity");
			for (int i = 0; i < json.length(); i++) {
				JSONObject itemJson = json.getJSONObject(i);
				String id = itemJson.getString("id");
				String text = itemJson.getString("text");
				String url = itemJson.getString("url");
				boolean isHot = itemJson.getBoolean("is_hot");
				String startTime = itemJson.getString("start_time");
				String endTime = itemJson.getString("end_time");

				ContentValues values = new ContentValues();
				values.put("activity_id", id);
				values.put("text", text);
				values.put("url", url);
				values.put("is_hot", isHot ? 1 : 0);
				values.put("start_time", startTime);
				values.put("end_time", endTime);
				// Each item is its own insert with no enclosing transaction, and a -1 failure
				// result is ignored.
				DbManager.getSession2().insert("hot_activity", null, values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null if the query throws or gives no cursor; otherwise a list that is empty when no
	 * rows exist or all are expired, and partial if reading fails midway.
	 */
	public static ArrayList<HotActivityItem> loadActivities() {
		Cursor cursor = null;
		ArrayList<HotActivityItem> result = null;
		try {
			cursor = DbManager.getSession2().query("hot_activity", null, null, null, null, null, null);
			if (cursor != null) {
				result = new ArrayList<>();
				if (cursor.moveToFirst()) {
					do {
						HotActivityItem item = new HotActivityItem();
						item.setId(cursor.getString(cursor.getColumnIndex("activity_id")));
						item.setName(cursor.getString(cursor.getColumnIndex("text")));
						item.setUrl(cursor.getString(cursor.getColumnIndex("url")));
						item.setHot(cursor.getInt(cursor.getColumnIndex("is_hot")));
						item.setStartTime(cursor.getString(cursor.getColumnIndex("start_time")));
						item.setEndTime(cursor.getString(cursor.getColumnIndex("end_time")));
						if (!item.isExpired()) {
							result.add(item);
						}
					} while (cursor.moveToNext());
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			// Closing here covers every exit, including exceptions.
			DbHelper.closeCursor(cursor);
		}
		return result;
	}
}

/*
 * Stores received push messages in a SQLite table capped at MESSAGES_MAX rows, and answers
 * duplicate checks and a count of recent messages. The data methods are static synchronized, so
 * they share the class lock. saveMessage calls trimOldMessages while holding that lock, which
 * Java's reentrant monitors allow. Queries run through DbManager's session and close their cursor
 * in finally. The query methods print any exception and return false or 0.
 */
package com.evrovan.ttnews.push;

import android.content.ContentValues;
import android.database.Cursor;

import com.evrovan.app.SogouApplication;
import com.evrovan.base.db.DbHelper;
import com.evrovan.base.db.DbManager;
import com.taltevel.common.util.CityUtils;

public class PushMessageDao {
	public static final String TABLE_NAME = "push_messages";
	/**
	 * Only saveMessage enforces this cap, through trimOldMessages, which removes the rows of at
	 * most one msg_id per save.
	 */
	public final static int MESSAGES_MAX = 80; //保存消息上限80条，达到后删除最旧的消息。
	public final static String TABLE_MESSAGES_ID = "msg_id";
	public final static String TABLE_MESSAGES_TITLE = "msg_title";
	public final static String TABLE_MESSAGES_CONTENT = "msg_content";
	public final static String TABLE_MESSAGES_RECEIVE_TIME = "receive_time";

	/**
	 * msg_id has no UNIQUE constraint, so the same id can be stored more than once. _id is the
	 * autoincrement key.
	 */
	public static String getCreateTableSql() {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("CREATE TABLE IF NOT EXISTS ");
		sbuf.append(TABLE_NAME).append(" (");
		sbuf.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,"); // ID
		sbuf.append(TABLE_MESSAGES_ID).append(" long,"); // 消息ID
		sbuf.append(TABLE_MESSAGES_TITLE).append(" TEXT,"); // 消息标题
		sbuf.append(TABLE_MESSAGES_CONTENT).append(" TEXT,"); // 消息内容
		sbuf.append(TABLE_MESSAGES_RECEIVE_TIME).append(" long"); // 接收消息时间
		sbuf.append(")");
		return sbuf.toString();
	}
	
	public static synchronized boolean existsByMsgId(long msgId)
	{
		Cursor cursor = null;
		try {		
			DbManager dbManager = DbManager.getInstance(SogouApplication.getInstance());
			// msgId is a long, so concatenating it directly gives a numeric comparison.
			String whereClause = TABLE_MESSAGES_ID + " = " + msgId;
			cursor = dbManager.getSession().query(TABLE_NAME, null,
					whereClause, null, null, null, null);
			
			if (cursor != null && cursor.getCount()>0) {

				return true;
			}
			
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return false;
	}
	
	public static synchronized boolean existsByTitleAndContent(String title, String content)
	{
		Cursor cursor = null;
		try {		
			DbManager dbManager = DbManager.getInstance(SogouApplication.getInstance());
			// 单引号转义，避免拼接出错误的SQL
			StringBuffer witeBuf = new StringBuffer();
			// Single quotes are doubled, so it's becomes 'it''s'. String.valueOf turns null into
			// the text "null", so a null title matches rows whose title is the string "null", not
			// SQL NULL.
			witeBuf.append(TABLE_MESSAGES_TITLE).append(" = ")
			.append("\'").append(String.valueOf(title).replace("'", "''")).append("\' AND ").append(TABLE_MESSAGES_CONTENT).append(" = ")
			.append("\'").append(String.valueOf(content).replace("'", "''")).append("\'");
			cursor = dbManager.getSession().query(TABLE_NAME, null,
					witeBuf.toString(), null, null, null, null);
			
			if (cursor != null && cursor.getCount()>0) {

				return true;
			}
			
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return false;
	}
	
	
	
    /**
     * Trimming runs before the insert. With 80 rows stored, one msg_id is deleted and the new row
     * brings the count back to 80. The return value is whatever DbManager.insert reports.
     */
    public static synchronized boolean saveMessage(long msgId, String title, String content) {
    	//删除旧消息
    	trimOldMessages();
    	
    	//插入新消息
	    ContentValues values = new ContentValues();
	    values.put(TABLE_MESSAGES_ID, msgId);
	    values.put(TABLE_MESSAGES_TITLE, title);
	    values.put(TABLE_MESSAGES_CONTENT, content);
	    values.put(TABLE_MESSAGES_RECEIVE_TIME, System.currentTimeMillis());
	    return DbManager.getInstance(SogouApplication.getInstance()).insert(TABLE_NAME, values);
    }
    
    /**
     * 消息达到MESSAGES_MAX条时删除最旧的一条
     */
    public static synchronized void trimOldMessages() {

	    String[] columns = new String[] { TABLE_MESSAGES_ID, TABLE_MESSAGES_RECEIVE_TIME };
	    String orderby = TABLE_MESSAGES_RECEIVE_TIME + " ASC";
	    Cursor cursor = null;
		try {
			 cursor = DbManager.getInstance(SogouApplication.getInstance()).getSession().query(TABLE_NAME, columns, null, null, null, null, orderby);  

		  
		      // The cursor is sorted by receive_time ascending, so the first row is the oldest
		      // message.
		      if (cursor != null && cursor.getCount() >= MESSAGES_MAX) {
		    	  
		    	  long mid = 0;
		    	  if(cursor.moveToFirst())
		    	  {
		    		  mid = cursor.getLong(cursor.getColumnIndex(TABLE_MESSAGES_ID));
		    		  // The delete matches on msg_id, so every row that shares the oldest
		    		  // message's id is removed at once.
		    		  String sql = "DELETE FROM " + TABLE_NAME + " WHERE " + TABLE_MESSAGES_ID + " = "+  mid;
		    			  
		    		  DbManager.getInstance(SogouApplication.getInstance()).execute(sql);
		    	  }

		      }
	    } catch (Exception e) {

	      e.printStackTrace();
	    }finally
	    {
	    	if (cursor != null && !cursor.isClosed()) cursor.close();
	    }    
    }

    /**
     * 统计近期接收的推送消息数量
     */
    public static synchronized int countRecentMessages(){
        Cursor cursor = null;
        String[] columns = new String[]{TABLE_MESSAGES_ID, TABLE_MESSAGES_RECEIVE_TIME};
        String orderby = TABLE_MESSAGES_RECEIVE_TIME + " DESC";
        try {
            final DbManager dbManager = DbManager.getInstance(SogouApplication.getInstance());
            DbHelper.DbSession session = dbManager.getSession();
            // A row counts only if its receive_time, stored in milliseconds from
            // System.currentTimeMillis, is strictly greater than this value.
            long receiveTime = CityUtils.getDayStartTime(); 
            StringBuffer strBuf = new StringBuffer();
            strBuf.append(TABLE_MESSAGES_RECEIVE_TIME).append(" > ").append(receiveTime);
            cursor = session.query(TABLE_NAME, columns, strBuf.toString(), null, null, null, orderby);
            if (cursor != null && cursor.getCount() > 0) {
            	
            	// An empty result falls through to the final return 0.
            	return cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return 0;
    }
}

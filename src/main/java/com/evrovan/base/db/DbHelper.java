/*
 * Manages the app's SQLite file "ttnews.db" at schema version 2, wrapping it in a DbSession that
 * reopens the connection lazily before each operation. The constructor opens a writable database
 * through OpenHelper and stores it in the session; the session then uses the outer helper field to
 * reopen whenever its handle is null or closed. OpenHelper creates every table on first use and
 * adds the two version-2 tables when upgrading from version 1. On a downgrade or a failed upgrade
 * it drops and rebuilds all tables, losing their data.
 */
package com.evrovan.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.evrovan.ttnews.push.PushMessageDao;
import com.evrovan.ttnews.search.suggestion.SearchHistoryTable;
import com.evrovan.weixintopic.channel.ChannelDao;
import com.evrovan.weixintopic.channel.ChannelTable;
import com.evrovan.weixintopic.fav.FavoriteNewsDao;
import com.evrovan.weixintopic.read.cache.CityStore;
import com.evrovan.weixintopic.read.cache.NewsDao;
import com.evrovan.weixintopic.sub.SubscribeDao;

import java.util.ArrayList;

/**
 * @desription 数据库帮助类。
 */
public class DbHelper {

	protected Context context;
	protected DbSession session;
	private OpenHelper helper;
	/**
	 * Static, so opening is serialized across all DbHelper instances.
	 */
	private static final Object lock = new Object();

	public DbHelper(Context context) {
		this.context = context;
		// session is an instance field, so it is always null here and each helper gets its own new
		// session.
		if (session == null) {
			session = new DbSession();
		}
		if (!session.isOpen()) {
			open();
		}
	}

	public DbSession getSession() {
		return session;
	}

	/**
	 * Closes any open handle first so the session holds only the new one; if getting a writable
	 * database throws, it waits 1.5 s and retries once, and a second failure is only printed.
	 */
	public void open() throws SQLException {
		helper = new OpenHelper(context);
		synchronized (lock) {
			try {
				if(session!=null && session.isOpen()){
					session.closeDb();
				}
				session.setDatabase(helper.getWritableDatabase());
			}catch(Exception e){
				try {
					Thread.sleep(1500);
					if(session!=null && session.isOpen()){
						session.closeDb();
					}
					session.setDatabase(helper.getWritableDatabase());
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Null or already closed cursors are ignored and close errors are swallowed, so this can run
	 * from finally blocks.
	 */
	public static void closeCursor(Cursor cursor) {
		if(cursor != null && !cursor.isClosed()) {
			try {
				cursor.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public class DbSession {
		private SQLiteDatabase db = null;

		public DbSession() {
		}

		/**
		 * Runs before every session operation; errors while reopening are printed, not thrown, so
		 * the next call uses whatever handle db then holds.
		 */
		public void ensureOpen() {
			try {
				if (db == null || !db.isOpen()) {
					db = helper.getWritableDatabase();
					db.setLockingEnabled(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * All failures are logged and rethrown as SQLException, so callers such as clearTable see
		 * them.
		 */
		public void execSQL(String sql) throws SQLException {
			try{
				ensureOpen();
				db.execSQL(sql);
			}catch (SQLException e) {
				e.printStackTrace();
				throw e;
			}catch (Throwable e) {
				e.printStackTrace();
				throw new SQLException(String.valueOf(e));
			}
		}

		/**
		 * The caller owns the returned cursor and must close it, for example with closeCursor.
		 */
		public Cursor rawQuery(String sql, String[] selectionArgs) {
			ensureOpen();
			return db.rawQuery(sql, selectionArgs);
		}

		public boolean isOpen() {
			return db != null && db.isOpen();
		}

		private void closeDb() {
			db.close();
		}

		public void setDatabase(SQLiteDatabase db) {
			DbSession.this.db = db;
		}

		public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
				String having, String orderBy) {
			ensureOpen();
			return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		}
		
		public Cursor queryWithLimit(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
											String having, String orderBy, String limit) {
			ensureOpen();
			return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		}

		public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
			ensureOpen();
			return db.update(table, values, whereClause, whereArgs);
		}

		public long insert(String table, String nullColumnHack, ContentValues values) {
			ensureOpen();
			return db.insert(table, nullColumnHack, values);
		}

		public int delete(String table, String whereClause, String[] whereArgs) {
			ensureOpen();
			return db.delete(table, whereClause, whereArgs);
		}
		
		/**
		 * Null or empty names are skipped; the name goes into the SQL text as given, and failures
		 * surface as SQLException from execSQL.
		 */
		public void clearTable(String table) {
			if (!TextUtils.isEmpty(table)) {
				execSQL("DELETE FROM " + table);
			}
		}

		/**
		 * Each call must be paired with endTransaction, with setTransactionSuccessful in between
		 * for the changes to commit.
		 */
		public void beginTransaction() {
			ensureOpen();
			db.beginTransaction();
		}

		public void setTransactionSuccessful() {
			ensureOpen();
			db.setTransactionSuccessful();
		}

		public void endTransaction() {
			ensureOpen();
			db.endTransaction();
		}

		/**
		 * Unlike insert, a failure surfaces as SQLException instead of a -1 return.
		 */
		public void insertOrThrow(String table, String nullColumnHack, ContentValues values) {
			ensureOpen();
			db.insertOrThrow(table, nullColumnHack, values);
		}
		
		public long insertWithConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
			ensureOpen();
			return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
		}
	}

	protected class OpenHelper extends SQLiteOpenHelper {
		Context context = null;

		public OpenHelper(Context ctx) {
			// Version 2 is compared with the version stored in the file to choose among onCreate,
			// onUpgrade and onDowngrade.
			super(ctx, "ttnews.db", null, 2);
			context = ctx;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createAll(db);
		}

		/**
		 * Creates all nine tables of the current schema; used for fresh installs and for rebuilds
		 * after dropAll.
		 */
		private void createAll(SQLiteDatabase db) {
			db.execSQL(FavoriteNewsDao.createTableSql());
			db.execSQL(PushMessageDao.getCreateTableSql());
			db.execSQL(ChannelTable.createTableSql());
			db.execSQL(CityStore.createTableSql());
			db.execSQL(NewsDao.createTableSql());
			db.execSQL(SubscribeDao.createTableSql());
			db.execSQL(HotActivityDao.createTableSql());
			db.execSQL(ChannelDao.buildCreateTableSql());
			db.execSQL(SearchHistoryTable.getCreateTableSql());
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try {
				dropAll(db);
				createAll(db);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try {
				// Only an upgrade from version 1 creates the two tables added in version 2,
				// keeping existing data; other starting versions return without changes.
				if(newVersion > oldVersion){
					if(oldVersion > 1){
						return;
					}
					createTables(db);//create tables for version 2
					return;
				}else if(oldVersion > newVersion){
					//降级逻辑
					dropAll(db);
					createAll(db);
					return;
				}
				return;
			} catch (Exception e) {
				// Any failure during the upgrade falls back to dropping every table and recreating
				// the schema, discarding stored rows.
				dropAll(db);
				createAll(db);
				e.printStackTrace();
			}

		}

		/**
		 * Drops every table that listTables reports, including tables that createAll no longer
		 * creates.
		 */
		private void dropAll(SQLiteDatabase db) {
			ArrayList<String> tables = listTables(db);
			if(tables == null || tables.size() <= 0){
				return;
			}
			for(String table : tables){
				String sql = String.format("DROP TABLE IF EXISTS %s ;", table);
				db.execSQL(sql);
			}
		}
		
		/**
		 * Reads table names from sqlite_master, skipping the platform's metadata and
		 * autoincrement-counter tables; an error is swallowed and yields the names gathered so
		 * far.
		 */
		public ArrayList<String> listTables(SQLiteDatabase db) {
	        ArrayList<String> all = new ArrayList<String>();

	        try {
	            Cursor c = db.rawQuery("select name from sqlite_master where type='table' order by name", null);
	            
	            if(c == null)
	                return all;

	            while (c.moveToNext()){
	                String name = c.getString(0);

	                if(name.equals("android_metadata") || name.equals("sqlite_sequence"))
	                    continue;

	                all.add(name);
	            }
	            c.close();
	        } catch (Exception e) {
	        }

	        return all;
	    }
	}
	
	/**
	 * Creates only the tables new in version 2; called from onUpgrade.
	 */
	private void createTables(SQLiteDatabase db) {
		db.execSQL(ChannelDao.buildCreateTableSql());
		db.execSQL(SearchHistoryTable.getCreateTableSql());
	}

}

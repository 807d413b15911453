/*
 * A process-wide DbHelper built on the application context. It exposes the session statically and
 * adds insert, update, delete and SQL wrappers that print exceptions and report success as a
 * boolean.
 */
package com.evrovan.base.db;

import android.content.ContentValues;
import android.content.Context;

import com.evrovan.app.SogouApplication;

import java.util.List;

public class DbManager extends DbHelper {
	
	private static DbManager instance = null;
	
	/**
	 * The format arguments are table name, column name and column type, in that order.
	 */
	static String alterTableTemplate = "ALTER TABLE %s ADD COLUMN %s %s";
	
	public DbManager(Context context) {
		super(context);
	}
	
	public static synchronized DbManager getInstance(){
		return getInstance(SogouApplication.getInstance());
	}
	
	/**
	 * Synchronized lazy creation keeps the application context, not the caller's; later calls
	 * ignore their context argument.
	 */
	public static synchronized DbManager getInstance(Context context){
		if(instance == null){
			instance = new DbManager(context.getApplicationContext());
		}
		return instance;
	}

	public static DbSession getSession2() {
		return DbManager.getInstance().getSession();
	}

	/**
	 * Returns true whenever no exception is thrown, even if no row matched.
	 */
	public boolean update(String table, ContentValues values, String clause, String[] args) {
		try {
			session.update(table, values, clause, args);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean insert(String table, ContentValues data) {
		try {
			// SQLiteDatabase.insert reports failure as -1; the caller's ContentValues is cleared
			// only after a successful insert.
			if (session.insert(table, null, data) == -1) {
				return false;
			}
			data.clear();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Rows are inserted one at a time with no transaction: a -1 result is not checked, and an
	 * exception stops the loop, leaving the earlier rows stored and their values cleared.
	 */
	public boolean batchInsert(String table, List<ContentValues> valuesList) {
		try {
			for(ContentValues data : valuesList){
				session.insert(table, null, data);
				data.clear();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean delete(String table, String clause, String[] args){
		try {
			session.delete(table, clause, args);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean execute(String sql) {
		try {
			session.execSQL(sql);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}

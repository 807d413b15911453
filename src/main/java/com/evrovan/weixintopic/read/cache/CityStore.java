/*
 * Keeps a small SQLite table of recently chosen cities: add writes a city and trims the table, and
 * getCities reads it back newest first. Both go through DbManager.getSession2(). Recency is the
 * autoincrement _id, not a timestamp.
 */
package com.evrovan.weixintopic.read.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evrovan.base.db.DbManager;
import com.evrovan.weixintopic.read.entity.CityEntity;

import java.util.ArrayList;

/**
 * The cities the user switched to most recently (newest first), for the city chooser.
 */
public class CityStore {
    private static final String TABLE = "ttnews_city";
    private static final int MAX_CITIES = 3;

    public static String createTableSql() {
        return "CREATE TABLE IF NOT EXISTS " + TABLE
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, city_id INTEGER UNIQUE, prov TEXT, city TEXT, pinyin TEXT)";
    }

    /**
     * Stores the city as the newest one and keeps only the last MAX_CITIES.
     */
    public static synchronized void add(CityEntity city) {
        ContentValues values = new ContentValues();
        values.put("city_id", city.getId());
        values.put("prov", city.getProvince());
        values.put("city", city.getCity());
        values.put("pinyin", city.getPinyin());
        try {
            // CONFLICT_REPLACE deletes the row with the same city_id and inserts a fresh one, so a
            // city chosen again gets a new, highest _id and moves to the front.
            DbManager.getSession2().insertWithConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // Only the MAX_CITIES highest _ids survive. Example: rows A=1, B=2, C=3; adding A
            // again makes A=4, adding D gives D=5, and B is deleted.
            DbManager.getSession2().execSQL("DELETE FROM " + TABLE + " WHERE _id NOT IN (SELECT _id FROM "
                    + TABLE + " ORDER BY _id DESC LIMIT " + MAX_CITIES + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<CityEntity> getCities() {
        ArrayList<CityEntity> cities = new ArrayList<>();
        Cursor c = null;
        try {
            c = DbManager.getSession2().query(TABLE, null, null, null, null, null, "_id DESC");
            while (c.moveToNext()) {
                cities.add(new CityEntity(c.getInt(c.getColumnIndex("city_id")), c.getString(c.getColumnIndex("prov")),
                        c.getString(c.getColumnIndex("city")), c.getString(c.getColumnIndex("pinyin"))));
            }
        } catch (Exception e) {
            // Errors are only printed, so the caller gets the rows read so far, possibly none.
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return cities;
    }
}

/*
 * Implements the key/value interface on the shared KV table: reads look up one row by key, and
 * writes insert or replace that row. Each call fetches the handle from the shared helper, which
 * reopens it if needed.
 */
package com.evrovan.commonkeyvalue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

class SqliteKeyValueStore implements KeyValueStore {
    private KeyValueDatabase helper;

    public SqliteKeyValueStore(Context context) {
        helper = KeyValueDatabase.getInstance(context);
    }

    @Override
    public String get(@NonNull String key) {
        final String selection = "key=?";
        final String argKey = key;
        final String table = "KV";
        final String[] columns = {"value"};
        // The key is bound as an argument rather than spliced into the SQL text.
        final String[] selectionArgs = {argKey};
        Cursor cursor = helper.getDatabase().query(table, columns, selection, selectionArgs, null,
            null, null);
        try {
            // No matching row gives null, which the interface uses to mean the key is not present.
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            } else {
                return null;
            }
        } finally {
            closeCursor(cursor);
        }

    }

    @Override
    public void put(@NonNull String key, @NonNull String value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("key", key);
        contentValues.put("value", value);
        // CONFLICT_REPLACE with key as the primary key means putting "a"→"1" and then "a"→"2"
        // leaves one row holding "2"; the returned row id is ignored.
        helper.getDatabase().insertWithOnConflict("KV", null, contentValues, SQLiteDatabase
            .CONFLICT_REPLACE);
    }

    /**
     * Close errors are swallowed, so they never replace get's result.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Throwable ignored) {
            }
        }
    }

}

/*
 * Opens one shared SQLite database holding a single two-column key/value table, and keeps the open
 * handle in a field that every caller reuses. Callers get the handle through getDatabase, which
 * reopens it when it is missing or closed. If opening fails, the database file is deleted and
 * opened once more, so stored data is given up to get a working store. A schema version change
 * also discards the file instead of migrating rows.
 */
package com.evrovan.commonkeyvalue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;

class KeyValueDatabase extends SQLiteOpenHelper {
    private static KeyValueDatabase instance;

    private Context context;
    /**
     * 16 MiB, that is 16,777,216 bytes; applied to each newly opened handle in ensureOpen.
     */
    private long maxSize = 1024 * 1024 * 16;
    private @Nullable SQLiteDatabase database;

    public KeyValueDatabase(Context context) {
        super(context, "SogouKVStorage", null, 1);
        this.context = context;
    }

    public static KeyValueDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the process-wide instance does not hold on to a
            // shorter-lived context.
            instance = new KeyValueDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // version 1
        final String CREATE_TABLE_SQL = "CREATE TABLE KV ("
            + "key TEXT PRIMARY KEY, "
            + "value TEXT NOT NULL)";
        // key is the primary key, so there is at most one row per key; the store's put relies on
        // this to replace values.
        sqLiteDatabase.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int version) {
        if (i != version) {
            // Any version difference drops the file and rebuilds the table from scratch, so every
            // stored pair is lost.
            deleteDatabaseFile();
            onCreate(sqLiteDatabase);
        }
    }

    synchronized boolean ensureOpen() {
        if (database == null || !database.isOpen()) {
            SQLiteException exception = null;
            // At most two attempts, and only the second deletes the file first; each failure is
            // followed by a 30 ms sleep, and if both fail the last exception is rethrown.
            for (int i = 0; i < 2; i++) {
                try {
                    if (i > 0) {
                        deleteDatabaseFile();
                    }
                    database = getWritableDatabase();
                    break;
                } catch (SQLiteException e) {
                    exception = e;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e1) {
                        // Restores the interrupt flag instead of swallowing it.
                        Thread.currentThread().interrupt();
                    }
                }
            }
            if (database == null) {
                throw exception;
            }
            database.setMaximumSize(maxSize);
            return true;
        }
        return true;
    }

    private synchronized boolean deleteDatabaseFile() {
        // The handle is closed before the file is deleted, and the field is reset so ensureOpen
        // reopens later.
        closeDatabase();
        return context.deleteDatabase("SogouKVStorage");
    }

    private synchronized void closeDatabase() {
        if (database != null && database.isOpen()) {
            database.close();
            database = null;
        }
    }

    public synchronized SQLiteDatabase getDatabase() {
        ensureOpen();
        return database;
    }

}

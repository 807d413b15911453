/*
 * Stores downloads in one SQLite table and serves it through ContentProvider calls; the uri
 * argument is never consulted, so every uri reaches the same table. Each write notifies
 * ALL_DOWNLOADS_CONTENT_URI, which the cursors from query watch, so lists refresh. Inserts always
 * start DownloadService, updates start it only when they set status 190 on at least one row, and
 * deletes never do.
 */
package com.evrovan.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps the download rows (one table, both Downloads uris) and starts DownloadService whenever a row
 * becomes pending (status 190: added, resumed or restarted).
 */
public class DownloadProvider extends ContentProvider {
    private static final String TABLE = "downloads";
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The database opens on the first query or write; with version 1 and an empty onUpgrade,
        // the schema is created once and never migrated.
        helper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // status defaults to 190, so a row inserted without a status is pending;
                // total_bytes starts at -1 while the size is unknown.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, title TEXT,"
                        + " description TEXT, mimetype TEXT, hint TEXT, _data TEXT, notificationpackage TEXT,"
                        + " total_bytes INTEGER DEFAULT -1, current_bytes INTEGER DEFAULT 0, status INTEGER DEFAULT 190,"
                        + " control INTEGER DEFAULT 0, lastmod INTEGER, destination INTEGER, deleted INTEGER DEFAULT 0,"
                        + " visibility INTEGER, allowed_network_types INTEGER, allow_roaming INTEGER,"
                        + " is_visible_in_downloads_ui INTEGER DEFAULT 1, no_integrity INTEGER, is_public_api INTEGER,"
                        + " is_show_in_list INTEGER DEFAULT 1, is_auto_open INTEGER DEFAULT 0,"
                        + " is_show_notification INTEGER DEFAULT 0, is_send_broadcast INTEGER DEFAULT 0,"
                        + " tasktype INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        // Lists built on this cursor follow every change of the table.
        cursor.setNotificationUri(getContext().getContentResolver(), Downloads.ALL_DOWNLOADS_CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Written into the caller's ContentValues, which therefore carry lastmod afterwards.
        values.put("lastmod", System.currentTimeMillis());
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        // A failed insert returns null and notifies no one.
        if (id < 0) {
            return null;
        }
        changed(true);
        return ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        values.put("lastmod", System.currentTimeMillis());
        int rows = helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        Integer status = values.getAsInteger("status");
        // Example: a resume that sets status 190 on one row starts the service, while a progress
        // update that sets 192 only notifies.
        changed(rows > 0 && status != null && status == 190);
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        // Observers are notified even when no row matched.
        changed(false);
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * The service finds the waiting rows itself; the change notification is sent either way.
     */
    private void changed(boolean pending) {
        Context context = getContext();
        context.getContentResolver().notifyChange(Downloads.ALL_DOWNLOADS_CONTENT_URI, null);
        if (pending) {
            context.startService(new Intent(context, DownloadService.class));
        }
    }
}

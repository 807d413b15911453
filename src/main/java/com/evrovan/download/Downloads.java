package com.evrovan.download;

import android.net.Uri;

/**
 * The app's own downloads table (DownloadProvider), with AOSP-style columns and status codes:
 * 190 pending, 192 running, 193 paused, 200 done, 400-599 failed.
 */
public class Downloads {
    static final String AUTHORITY = "com.evrovan.ttnews.downloads";

    /** Inserts go here; the new row comes back as CONTENT_URI/id. */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/my_downloads");

    /** Queries, updates and deletes of any row. */
    public static final Uri ALL_DOWNLOADS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/all_downloads");

    public static boolean isStatusError(int status) {
        return status >= 400 && status < 600;
    }
}

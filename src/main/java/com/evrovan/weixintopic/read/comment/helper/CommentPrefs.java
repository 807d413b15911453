/*
 * Reads and writes long values in the app's private "comment" shared preferences; a missing key
 * reads as 0, and writes are saved asynchronously with apply().
 */
package com.evrovan.weixintopic.read.comment.helper;

import android.content.Context;

import com.evrovan.app.SogouApplication;

public class CommentPrefs {

    public static long getLongPref(String key) {
        return SogouApplication.getInstance().getSharedPreferences("comment",
                Context.MODE_PRIVATE).getLong(key, 0);
    }

    public static void putLongPref(String key, long value) {
        SogouApplication.getInstance().getSharedPreferences("comment", Context.MODE_PRIVATE).edit()
                .putLong(key, value).apply();
    }

}

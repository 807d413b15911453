/*
 * A source description with a title and a subtitle, plus a numeric key loaded lazily from comment
 * preferences under the source string as the preference name.
 */
package com.evrovan.weixintopic.read.entity;

import com.evrovan.weixintopic.read.comment.helper.CommentPrefs;

import java.io.Serializable;

public class SourceInfo implements Serializable {
    private String source = "";
    private String title = "";
    private String subtitle = "";
    private long key;

    public SourceInfo(String source, String title, String subtitle) {
        this.source = source;
        this.title = title;
        this.subtitle = subtitle;
    }

    public long getKey() {
        // 0 means the key is not loaded yet; once the preference yields a non-zero value it is
        // cached, but a 0 result is read again on every call.
        if (key == 0) {
            key = CommentPrefs.getLongPref(source);
        }
        return key;
    }

    public String getSource() {
        return source;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}

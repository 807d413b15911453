/*
 * Holds the data and listener shared by every suggestion row type, and leaves building the row
 * view to subclasses. The type code tells normal rows apart from the clear entry. Text and keyword
 * feed the subclass views, and the listener set here receives their click events.
 */
package com.evrovan.ttnews.search.suggestion.item;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.evrovan.ttnews.search.suggestion.SuggestionListener;

public abstract class SuggestionItem {

    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_CLEAR = -1;
    /**
     * The constructor always overwrites this default with the subclass's type.
     */
    private int type = TYPE_NORMAL;
    private String text = "";
    private String keyword = "";
    private String extra = "";

    protected SuggestionListener listener = null;

    public SuggestionListener getListener() {
        return listener;
    }

    public void setListener(SuggestionListener listener) {
        this.listener = listener;
    }

    public SuggestionItem(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getText() {
        // Returns an empty string for both null and empty text, so callers can call string methods
        // without a null check.
        return TextUtils.isEmpty(text) ? "" : text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public abstract View createView(Context context);

    /**
     * Unlike getText, this returns null unchanged if null was set.
     */
    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}

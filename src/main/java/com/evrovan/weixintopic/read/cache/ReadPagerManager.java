package com.evrovan.weixintopic.read.cache;

import android.app.Activity;

import java.util.LinkedList;

/**
 * The stack of open reader pages (an article opens related articles, and so on). At most
 * MAX_PAGES stay open: attaching one more finishes the oldest.
 */
public class ReadPagerManager {
    private static final int MAX_PAGES = 5;
    private static final ReadPagerManager instance = new ReadPagerManager();

    private final LinkedList<Activity> pages = new LinkedList<>();

    public static ReadPagerManager getInstance() {
        return instance;
    }

    public void attach(Activity page) {
        pages.add(page);
        if (pages.size() > MAX_PAGES) {
            pages.removeFirst().finish();
        }
    }

    /**
     * The top page is leaving.
     */
    public void release() {
        if (!pages.isEmpty()) {
            pages.removeLast();
        }
    }

    /**
     * Leaves reading altogether: every open reader page is finished.
     */
    public void exit() {
        for (Activity page : pages) {
            page.finish();
        }
        pages.clear();
    }
}

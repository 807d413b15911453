package com.evrovan.share;

/**
 * One share template of the config: title, text and image URL with {{…}} placeholders, and
 * whether a page screenshot may stand in for a missing image. "from" is already part of the
 * cache key, so it is not kept.
 */
class ShareConfigItem {
    private final String title;
    private final String text;
    private final String imageUrl;
    private final boolean screenshot;

    ShareConfigItem(String from, String title, String text, String imageUrl, boolean screenshot) {
        this.title = title;
        this.text = text;
        this.imageUrl = imageUrl;
        this.screenshot = screenshot;
    }

    String getTitle() {
        return title;
    }

    String getText() {
        return text;
    }

    String getImageUrl() {
        return imageUrl;
    }

    boolean isScreenshot() {
        return screenshot;
    }
}

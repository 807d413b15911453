package com.evrovan.share;

/**
 * What a page or article offers to share. Callers fill the fields with these meanings, and
 * ShareConfigLoader reads them so: iconUrl is the page link, url the source (author),
 * description the image URL, imageUrl the read count, silent a video page.
 */
public class ShareContent {
    private String title;
    private String content;
    private String iconUrl;
    private String url;
    private String description;
    private String imageUrl;
    private boolean silent;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The page name; no caller sets it, so {{pagename}} stays empty. */
    public String getContent() {
        return content;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }
}

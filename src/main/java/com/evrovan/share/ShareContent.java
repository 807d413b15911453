package com.evrovan.share;

/**
 * What a page or article offers to share: the page link, its source (author), the image URL,
 * the read count, and whether it is a video page. ShareConfigLoader fills the share templates
 * from them.
 */
public class ShareContent {
    private String title;
    private String pageName;
    private String link;
    private String author;
    private String imageUrl;
    private String readCount;
    private boolean video;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The page name; no caller sets it, so {{pagename}} stays empty. */
    public String getPageName() {
        return pageName;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getReadCount() {
        return readCount;
    }

    public void setReadCount(String readCount) {
        this.readCount = readCount;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }
}

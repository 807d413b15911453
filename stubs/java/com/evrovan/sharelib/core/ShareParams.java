// Stand-in for ShareParams of the share SDK: the content of one share.
package com.evrovan.sharelib.core;

import android.graphics.Bitmap;

public class ShareParams {

    private String title;
    private String text;
    private String url;
    private String imageUrl;
    private String imageLocalUrl;
    private Bitmap imageLocalBitmap;
    private boolean needTinyUrl;
    private boolean video;
    private ShareType shareType = ShareType.WebPage;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageLocalUrl() {
        return imageLocalUrl;
    }

    public void setImageLocalUrl(String imageLocalUrl) {
        this.imageLocalUrl = imageLocalUrl;
    }

    public Bitmap getImageLocalBitmap() {
        return imageLocalBitmap;
    }

    public void setImageLocalBitmap(Bitmap imageLocalBitmap) {
        this.imageLocalBitmap = imageLocalBitmap;
    }

    public boolean isNeedTinyUrl() {
        return needTinyUrl;
    }

    public void setNeedTinyUrl(boolean needTinyUrl) {
        this.needTinyUrl = needTinyUrl;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public ShareType getShareType() {
        return shareType;
    }

    public void setShareType(ShareType shareType) {
        this.shareType = shareType;
    }
}

/*
 * Holds the fields of one parsed version entry. The setters fill it and the getters expose it.
 * Strings default to "" and numbers and flags to 0 or false, so an unset field never reads as null
 * unless a setter is given null.
 */
package com.evrovan.upgrade;

/**
 * The upgrade server's &lt;version&gt; document, as VersionManager.parseVersionList reads it.
 */
public class UpgradeVersionBean {
    /**
     * Defaults to 0 until parsed.
     */
    private int versionCode;
    private String content = "";
    private String updateUrl = "";
    private int control;
    private String appVersion = "";
    private String updateTime = "";
    private String fileSize = "";
    private boolean forceUpgrade;
    private String apkMd5 = "";
    private boolean autoUpgrade;
    private boolean downloadBackground;
    private boolean timeDelayUpgrade;
    private String noDownloadBackgroundChannel = "";

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * Returns the content field, which is set through setContent.
     */
    public String getUpdateContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /** The apk's address. */
    public String getUpdateUrl() {
        // Empty when the document gave none.
        return updateUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    /**
     * Stored only; this class has no getter for it.
     */
    public void setControl(int control) {
        this.control = control;
    }

    /** appversion, e.g. 1.1.0. */
    public String getVersionName() {
        // Returns the appVersion field, which is also the source of getFileName.
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Stored only; this class has no getter for it.
     */
    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isForceUpgrade() {
        return forceUpgrade;
    }

    public void setForceUpgrade(boolean forceUpgrade) {
        this.forceUpgrade = forceUpgrade;
    }

    /**
     * Empty when the document gave none.
     */
    public String getApkMd5() {
        return apkMd5;
    }

    public void setApkMd5(String apkMd5) {
        this.apkMd5 = apkMd5;
    }

    public boolean isAutoUpgrade() {
        return autoUpgrade;
    }

    public void setAutoUpgrade(boolean autoUpgrade) {
        this.autoUpgrade = autoUpgrade;
    }

    public boolean isDownloadBackground() {
        return downloadBackground;
    }

    public void setDownloadBackground(boolean downloadBackground) {
        this.downloadBackground = downloadBackground;
    }

    public boolean isTimeDelayUpgrade() {
        return timeDelayUpgrade;
    }

    public void setTimeDelayUpgrade(boolean timeDelayUpgrade) {
        this.timeDelayUpgrade = timeDelayUpgrade;
    }

    /** Comma-separated channels that must not download in the background; "" for none. */
    public String getNoDownloadBackgroundChannel() {
        // Empty means no channel is excluded.
        return noDownloadBackgroundChannel;
    }

    public void setNoDownloadBackgroundChannel(String noDownloadBackgroundChannel) {
        this.noDownloadBackgroundChannel = noDownloadBackgroundChannel;
    }

    /** The downloaded apk's name without its .apk/.temp suffix. */
    public String getFileName() {
        // Adds a fixed prefix to appVersion, so version "1.1.0" always maps to the same file name.
        return "ttnews_" + appVersion;
    }
}

/*
 * Mutable record of one download, filled through setters and read through getters. String fields
 * start empty rather than null, so they stay non-null unless a setter is given null. File type,
 * download time and extension have setters but no getters, so they are only read by logDetails.
 * The url has neither a getter nor a setter.
 */
package com.evrovan.download;

import com.evrovan.log.Logger;

/**
 * 下载 业务单元
 */
public class DownloadItem {
    private long id;//下载的id
    private String fileName = "";//文件名
    private String fileType = "";//文件类型
    private int status;//下载状态
    private String filePath = "";//文件存放路径
    private long totalByteSize;//文件的总大小
    private long downloadTime;//下载时间
    private String fileExtension = "";//文件后缀
    private String downloadUrl = "";//下载链接
    /**
     * Defaults to unselected and changes only through setSelected, independently of status.
     */
    private boolean selected = false;

    //构造函数
    public DownloadItem() {
        super();
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getTotalByteSize() {
        return totalByteSize;
    }

    public void setTotalByteSize(long totalByteSize) {
        this.totalByteSize = totalByteSize;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileType(String type) {
        fileType = type;
    }

    public void setDownloadTime(long time) {
        downloadTime = time;
    }

    public void setFileExtension(String extension) {
        fileExtension = extension;
    }

    /**
     * Writes one debug line per field under a banner line; status and file extension are not among
     * them.
     */
    public void logDetails() {
        Logger.logDebug("****************DownloadItem************************");
        Logger.logDebug("id : " + id);
        Logger.logDebug("downloadUrl : " + downloadUrl);
        Logger.logDebug("fileName : " + fileName);
        Logger.logDebug("filePath : " + filePath);
        Logger.logDebug("fileType : " + fileType);
        Logger.logDebug("downloadTime : " + downloadTime);
        Logger.logDebug("fileTotalByteSize : " + totalByteSize);
        Logger.logDebug("isSelected : " + selected);
    }
}

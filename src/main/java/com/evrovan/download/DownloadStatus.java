/*
 * Serializable snapshot of one download that travels as an Intent extra. DownloadBroadcaster fills
 * and sends it, and fromIntent reads it back on the receiving side. computePercent derives the
 * progress field from byte counts.
 */
package com.evrovan.download;

import android.content.Intent;

import java.io.Serializable;

public class DownloadStatus implements Serializable {
    public String downloadUrl = "";
    /**
     * Whole percentage produced by computePercent; 0 when never set.
     */
    public long progress;
    public int status;
    public String filePathAndName = "";
    public int taskType;
    public long id;

    public DownloadStatus() {
    }

    /**
     * Divides currentBytes*100 by totalBytes in integer math, e.g. 750 of 3000 gives 25. A total
     * of 0 or less gives 0, negative results clamp to 0, and results above 100 are not capped.
     */
    public static int computePercent(long totalBytes, long currentBytes) {
        int percent = 0;
        if (totalBytes > 0) {
            percent = (int) ((currentBytes * 100) / totalBytes);
            if (percent < 0) {
                percent = 0;
            }
        }
        return percent;
    }

    /**
     * Returns null for a null intent, a missing extra, or an extra of another type.
     */
    public static DownloadStatus fromIntent(Intent intent) {
        DownloadStatus status = null;
        if (intent != null) {
            Serializable serializable = intent.getSerializableExtra("key.download.status");
            if (serializable != null
                    && serializable instanceof DownloadStatus) {
                status = (DownloadStatus) serializable;
            }
        }
        return status;
    }

    @Override
    public String toString() {
        return "DownloadStatus{" +
                "mId=" + id +
                ", mDownloadUrl='" + downloadUrl + '\'' +
                ", mProgress=" + progress +
                ", mStatus=" + status +
                ", mFilePathAndName='" + filePathAndName + '\'' +
                ", mTaskType=" + taskType +
                '}';
    }
}

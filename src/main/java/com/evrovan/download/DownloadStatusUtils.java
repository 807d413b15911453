/*
 * Any status from 200 through 299 counts as a success.
 */
package com.evrovan.download;

public class DownloadStatusUtils {
    public static boolean isSuccess(int status) {
        return status >= 200 && status < 300;
    }
}

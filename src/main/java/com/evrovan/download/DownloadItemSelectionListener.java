/*
 * Callback reporting that the download with the given id was selected or deselected.
 */
package com.evrovan.download;

public interface DownloadItemSelectionListener {
    void onDownloadItemSelectionChanged(long id, boolean isSelected);
}

package com.evrovan.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrovan.log.FileOpener;

/**
 * A tap on a finished download's notification (android.intent.action.DOWNLOAD_OPEN) opens its file.
 */
public class DownloadOpenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        FileOpener.openFile(context, intent.getStringExtra("key.download.file.name"));
    }
}

package com.evrovan.base.activityhelper;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.evrovan.base.BaseActivity;
import com.evrovan.ttnews.R;

/**
 * A download dialog started with REQUEST_CODE_SHOW_GOTO_DOWNLOAD_PAGE_TOAST reports an accepted
 * download with RESULT_OK; the user is then told that it started.
 */
public class DownloadToastHelper extends ActivityHelper {

    public DownloadToastHelper(BaseActivity activity) {
        super(activity);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != BaseActivity.REQUEST_CODE_SHOW_GOTO_DOWNLOAD_PAGE_TOAST) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            Toast.makeText(activity, R.string.download_notification_download_start, Toast.LENGTH_SHORT).show();
        }
        return true;
    }
}

package com.evrovan.share;

import android.app.Activity;
import android.content.Intent;

import com.evrovan.weixintopic.read.entity.SourceInfo;

/**
 * The sign-in screen started for a result (singleTop): after a sign-in the caller gets RESULT_OK
 * with its SourceInfo back under "params".
 */
public class SogouLoginEntrySingTopActivity extends SogouLoginEntryActivity {

    public static void gotoSogouLoginEntryForResult(Activity activity, int from, int requestCode, SourceInfo info) {
        activity.startActivityForResult(new Intent(activity, SogouLoginEntrySingTopActivity.class)
                .putExtra("params", info), requestCode);
    }
}

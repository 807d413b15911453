package com.evrovan.base.activityhelper;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.evrovan.base.BaseActivity;

/**
 * One piece of BaseActivity's result and file-chooser handling. Each method returns true when
 * this helper took the event, which ends the chain.
 */
public abstract class ActivityHelper {

    protected final BaseActivity activity;

    protected ActivityHelper(BaseActivity activity) {
        this.activity = activity;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean onShowFileChooser(ValueCallback<Uri> callback, String acceptType) {
        return false;
    }
}

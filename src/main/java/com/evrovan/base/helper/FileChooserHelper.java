/*
 * Handles a page's file upload in two steps: onShowFileChooser keeps the callback and opens a
 * picker for the accept type, and onActivityResult answers that callback once for the matching
 * request code.
 */
package com.evrovan.base.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.evrovan.base.BaseActivity;
import com.evrovan.base.activityhelper.ActivityHelper;

/**
 * A web page's file upload: opens the system picker and hands the chosen file, or null when
 * nothing was chosen, to the page's callback.
 */
public class FileChooserHelper extends ActivityHelper {

    /**
     * Pending page callback; null once answered, so a later result with the same code calls
     * nothing.
     */
    private ValueCallback<Uri> uploadCallback;

    public FileChooserHelper(BaseActivity activity) {
        super(activity);
    }

    @Override
    public boolean onShowFileChooser(ValueCallback<Uri> callback, String acceptType) {
        uploadCallback = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // No accept type means any file.
        intent.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
        activity.startActivityForResult(Intent.createChooser(intent, null),
                BaseActivity.REQUEST_CODE_FILE_CHOOSER);
        return true;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != BaseActivity.REQUEST_CODE_FILE_CHOOSER) {
            return false;
        }
        if (uploadCallback != null) {
            uploadCallback.onReceiveValue(resultCode == Activity.RESULT_OK && data != null ? data.getData() : null);
            uploadCallback = null;
        }
        // The code is claimed even with no callback pending.
        return true;
    }
}

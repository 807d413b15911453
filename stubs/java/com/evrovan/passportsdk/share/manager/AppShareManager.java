// Stand-in for the passport SDK's share managers: hands the text (and image) to the platform's app with an ACTION_SEND intent to its package and reports to the listener.
package com.evrovan.passportsdk.share.manager;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.share.entity.BaseShareObject;

import org.json.JSONObject;

public class AppShareManager implements IShareManager {

    private final String mPackageName;

    public AppShareManager(String packageName) {
        mPackageName = packageName;
    }

    /** Reports success once the app has been started with the share. */
    @Override
    public void share(BaseShareObject shareObject, IResponseUIListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(mPackageName).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, shareObject.text);
        if (shareObject.imageBmp != null) {
            // An image goes as a stream through the media store; it stays out if it cannot be stored.
            String image = MediaStore.Images.Media.insertImage(shareObject.activity.getContentResolver(),
                    shareObject.imageBmp, null, null);
            if (image != null) {
                intent.setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.parse(image));
            }
        }
        try {
            shareObject.activity.startActivity(intent);
            listener.onSuccess(new JSONObject());
        } catch (ActivityNotFoundException e) {
            listener.onFail(PassportConstant.ERR_CODE_NOT_INSTALL, e.getMessage());
        }
    }

    // Nothing is held between shares.
    @Override
    public void destroy() {
    }
}

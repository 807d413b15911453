/*
 * Adapts the passport SDK's Weibo login and share managers to the share library's platform
 * contract. Sharing runs in two phases: doPrepareShareInBackground produces a compressed image in
 * mTempBitmap, then doShare rebuilds the share manager, converts the params through
 * convertToShareObj, which takes and clears that bitmap, and hands the object to the manager.
 * Results come back through a listener kept in the static ShareSDK.iShareResponseUIListener and
 * are forwarded to triggerOnComplete or triggerOnError. isClientValid rebuilds the login manager
 * and asks it whether the client is installed.
 */
package com.evrovan.sharelib.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.WeiboLoginManager;
import com.evrovan.passportsdk.share.ShareManagerFactory;
import com.evrovan.passportsdk.share.entity.AppidObject;
import com.evrovan.passportsdk.share.entity.BaseShareObject;
import com.evrovan.passportsdk.share.entity.WeiboShareObject;
import com.evrovan.passportsdk.share.manager.IShareManager;
import com.evrovan.sharelib.ShareSDK;
import com.taltevel.common.util.BitmapCompressor;
import com.taltevel.common.util.FileUtils2;

import org.json.JSONObject;

public class SinaPlatformPassport extends PassportPlatform {

    /**
     * 微博认证授权回调页地址，用于用户把授权后的回调页面，回调至此地址上
     */
    public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    public static final String SCOPE = "email,direct_messages_read,direct_messages_write,"
        + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
        + "follow_app_official_microblog," + "invitation_write";
    /**
     * Holds a bitmap only between doPrepareShareInBackground and the next convertToShareObj, which
     * clears it so one image is not reused for a later share.
     */
    private Bitmap mTempBitmap = null;
    private IShareManager mShareManager = null;

    public SinaPlatformPassport(Context context) {
        super(context);
        initWeiboShareApi(context);
    }

    /**
     * Builds the share manager from the platform settings' app key, REDIRECT_URL and SCOPE; it
     * runs at construction and again before each share.
     */
    private void initWeiboShareApi(Context context) {
        AppidObject appidObject = new AppidObject();
        appidObject.appid = getSettings().getAppKey();
        appidObject.redirectUrl = REDIRECT_URL;
        appidObject.scope = SCOPE;

        ShareManagerFactory factory = ShareManagerFactory.getInstance(context);
        mShareManager = factory.createShareManager(appidObject,
            ShareManagerFactory.ProviderType.WEIBO);
    }

    /**
     * Always builds an image-type share whose image is whatever the prepare step left, possibly
     * null. context must be an Activity, or the cast throws ClassCastException.
     */
    @Override
    public BaseShareObject convertToShareObj(Context context, ShareParams params) {
        WeiboShareObject mWeiboShareObject = new WeiboShareObject();

        mWeiboShareObject.shareType = IShareManager.ShareType.SHARE_TO_WEIBO_TYPE_IMAGE;
        mWeiboShareObject.text = params.getText();

        mWeiboShareObject.imageBmp = mTempBitmap;
        mWeiboShareObject.activity = (Activity) context;

        mTempBitmap = null;

        return mWeiboShareObject;
    }

    /**
     * Returns false when no login manager exists yet, or when the factory is null; otherwise the
     * old manager is destroyed and a fresh Weibo one is created before the install check.
     */
    @Override
    public boolean isClientValid(Activity paramContext) {
        LoginManagerFactory factory;
        if (iLoginManager != null) {
            iLoginManager.destroy();
            iLoginManager = null;
            factory = LoginManagerFactory.getInstance(paramContext);
            if (factory == null) {
                return false;
            }
            iLoginManager = factory.createLoginManager(paramContext,
                LoginManagerFactory.userEntity,
                LoginManagerFactory.ProviderType.WEIBO);
        }
        if (iLoginManager != null && iLoginManager instanceof WeiboLoginManager) {
            return ((WeiboLoginManager) iLoginManager).isInstalled(paramContext);
        }
        return false;
    }

    @Override
    public String getName() {
        return "新浪微博";
    }

    @Override
    protected boolean needPrepareShare(ShareParams params) {
        return true;
    }

    /**
     * Prefers an in-memory bitmap over loading getImageUrl(); if neither yields a bitmap,
     * mTempBitmap is cleared and the share goes out without an image.
     */
    @Override
    protected void doPrepareShareInBackground(ShareParams params) {
        Bitmap tempBitmap;
        if (params.getImageLocalBitmap() != null) {
            tempBitmap = params.getImageLocalBitmap();
        } else {
            tempBitmap = FileUtils2.loadBitmap(params.getImageUrl());
        }
        if (tempBitmap == null) {
            mTempBitmap = null;
            return;
        }
        // Compresses to JPEG with 2048 as BitmapCompressor's size argument. The source is then
        // recycled unless it already is, so a bitmap placed in ShareParams must not be reused
        // after this call.
        mTempBitmap = BitmapCompressor.compress(tempBitmap, Bitmap.CompressFormat.JPEG, 2048);

        if (tempBitmap.isRecycled() == false) {
            tempBitmap.recycle();
        }
    }

    /**
     * Destroys any existing manager and builds a new one bound to this activity before each share.
     * Because the listener lives in a static ShareSDK field, only the latest share's callbacks are
     * reachable there, and both callbacks report with code 1.
     */
    @Override
    protected void doShare(Activity activity, ShareParams params) {
        if (mShareManager != null) {
            mShareManager.destroy();
            mShareManager = null;
        }
        initWeiboShareApi(activity);

        BaseShareObject mBaseShareObject = convertToShareObj(activity, params);

        ShareSDK.iShareResponseUIListener = new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject response) {
                triggerOnComplete(1, null);
            }

            @Override
            public void onFail(int errCode, String errStr) {
                triggerOnError(1, errCode, errStr);
            }
        };

        mShareManager.share(mBaseShareObject, ShareSDK.iShareResponseUIListener);
    }

    @Override
    public boolean supportShare() {
        return true;
    }

    @Override
    public boolean supportLogin() {
        return true;
    }
}

// Stand-in for ShareManagerFactory of the passport SDK: makes the share manager of a provider.
package com.evrovan.passportsdk.share;

import android.content.Context;
import android.content.Intent;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.share.entity.AppidObject;
import com.evrovan.passportsdk.share.manager.AppShareManager;
import com.evrovan.passportsdk.share.manager.IShareManager;

public class ShareManagerFactory {

    public enum ProviderType {
        WEIBO
    }

    private static final ShareManagerFactory INSTANCE = new ShareManagerFactory();

    public static ShareManagerFactory getInstance(Context context) {
        return INSTANCE;
    }

    /** The registration is not needed to hand a share to the provider's app. */
    public IShareManager createShareManager(AppidObject appid, ProviderType type) {
        return new AppShareManager(LoginManagerFactory.ProviderType.valueOf(type.name()).packageName);
    }

    // Shares report as soon as they are handed to the app (AppShareManager), so no result comes back here.
    public static void onActivityResultData(int requestCode, int resultCode, Intent data,
                                            IResponseUIListener listener) {
    }
}

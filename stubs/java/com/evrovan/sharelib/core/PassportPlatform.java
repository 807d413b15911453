// Stand-in for PassportPlatform of the share SDK: a platform served by the passport SDK; its app (by package) decides installed, sign-in and where a share goes.
package com.evrovan.sharelib.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.LoginManager;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.share.entity.BaseShareObject;
import com.evrovan.passportsdk.share.manager.AppShareManager;

import org.json.JSONObject;

public abstract class PassportPlatform extends Platform {

    protected LoginManager iLoginManager;
    private final LoginManagerFactory.ProviderType mProvider;

    public PassportPlatform(Context context) {
        mProvider = providerOf(getName());
        iLoginManager = LoginManagerFactory.getInstance(context)
                .createLoginManager(context, LoginManagerFactory.userEntity, mProvider);
    }

    private static LoginManagerFactory.ProviderType providerOf(String name) {
        switch (name) {
            case "新浪微博":
                return LoginManagerFactory.ProviderType.WEIBO;
            case "QQ":
            case "QQ空间":
                return LoginManagerFactory.ProviderType.QQ;
            case "微信":
            case "朋友圈":
                return LoginManagerFactory.ProviderType.WECHAT;
            default:
                return LoginManagerFactory.ProviderType.PHONE;
        }
    }

    @Override
    public boolean isClientValid(Activity activity) {
        return iLoginManager.isInstalled(activity);
    }

    @Override
    public void login(Activity activity, ILoginCallback callback) {
        iLoginManager.login(activity, callback);
    }

    /** Title, text and link as one text, with the local image if there is one. */
    public BaseShareObject convertToShareObj(Context context, ShareParams params) {
        BaseShareObject shareObject = new BaseShareObject();
        shareObject.activity = (Activity) context;
        StringBuilder text = new StringBuilder();
        for (String part : new String[] {params.getTitle(), params.getText(), params.getUrl()}) {
            if (!TextUtils.isEmpty(part)) {
                text.append(text.length() > 0 ? "\n" : "").append(part);
            }
        }
        shareObject.text = text.toString();
        shareObject.imageBmp = params.getImageLocalBitmap();
        return shareObject;
    }

    @Override
    protected void doShare(Activity activity, ShareParams params) {
        new AppShareManager(mProvider.packageName).share(convertToShareObj(activity, params),
                new IResponseUIListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        triggerOnComplete(1, null);
                    }

                    @Override
                    public void onFail(int errCode, String errStr) {
                        triggerOnError(1, errCode, errStr);
                    }
                });
    }
}

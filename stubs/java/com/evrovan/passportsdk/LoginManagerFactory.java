// Stand-in for LoginManagerFactory of the passport SDK: makes the sign-in manager of a provider, each provider known by its app's package.
package com.evrovan.passportsdk;

import android.content.Context;

public class LoginManagerFactory {

    public enum ProviderType {
        WEIBO("com.sina.weibo"), QQ("com.tencent.mobileqq"), WECHAT("com.tencent.mm"),
        // The passport's own account needs no app.
        PHONE(null);

        public final String packageName;

        ProviderType(String packageName) {
            this.packageName = packageName;
        }
    }

    /** The app's credentials at the passport service; this app configures none. */
    public static Object userEntity;

    private static final LoginManagerFactory INSTANCE = new LoginManagerFactory();

    public static LoginManagerFactory getInstance(Context context) {
        return INSTANCE;
    }

    public LoginManager createLoginManager(Context context, Object userEntity, ProviderType type) {
        return type == ProviderType.WEIBO ? new WeiboLoginManager() : new LoginManager(type);
    }
}

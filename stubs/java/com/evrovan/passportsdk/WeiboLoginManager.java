// Stand-in for WeiboLoginManager of the passport SDK: the sign-in manager of Weibo.
package com.evrovan.passportsdk;

public class WeiboLoginManager extends LoginManager {

    WeiboLoginManager() {
        super(LoginManagerFactory.ProviderType.WEIBO);
    }
}

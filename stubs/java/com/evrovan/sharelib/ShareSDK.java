// Stand-in for ShareSDK of the share SDK: the platforms by display name (微信, 朋友圈, QQ, QQ空间, 新浪微博, and 手机号 for the passport's own account).
package com.evrovan.sharelib;

import android.content.Context;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.sharelib.core.AbsWeixinPlatform;
import com.evrovan.sharelib.core.PassportPlatform;
import com.evrovan.sharelib.core.Platform;
import com.evrovan.sharelib.core.QQPlatformPassport;
import com.evrovan.sharelib.core.QzonePlatformPassport;
import com.evrovan.sharelib.core.SinaPlatformPassport;
import com.evrovan.sharelib.core.WeixinPlatformPassport;

import java.util.HashMap;

public class ShareSDK {

    /** The listener of the share in progress (set by the platform that shares). */
    public static IResponseUIListener iShareResponseUIListener;

    private static HashMap<String, Platform> sPlatforms;

    public static synchronized Platform getPlatform(String name) {
        if (sPlatforms == null) {
            Context context = application();
            sPlatforms = new HashMap<>();
            Platform[] platforms = {
                    new WeixinPlatformPassport(context),
                    new AbsWeixinPlatform(context) {
                        @Override
                        public String getName() {
                            return "朋友圈";
                        }
                    },
                    new QQPlatformPassport(context),
                    new QzonePlatformPassport(context),
                    new SinaPlatformPassport(context),
                    new PassportPlatform(context) {
                        @Override
                        public String getName() {
                            return "手机号";
                        }

                        @Override
                        public boolean supportShare() {
                            return false;
                        }
                    }};
            for (Platform platform : platforms) {
                sPlatforms.put(platform.getName(), platform);
            }
        }
        return sPlatforms.get(name);
    }

    // The SDK has no init call in this app, so it takes the running application the way Android's own code does.
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

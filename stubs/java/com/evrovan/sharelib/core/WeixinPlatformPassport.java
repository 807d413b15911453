// Stand-in for WeixinPlatformPassport of the share SDK: the WeChat chat platform ("微信").
package com.evrovan.sharelib.core;

import android.content.Context;

public class WeixinPlatformPassport extends AbsWeixinPlatform {

    public WeixinPlatformPassport(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "微信";
    }
}

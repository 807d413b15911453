// Stand-in for AbsWeixinPlatform of the share SDK: the WeChat platforms (chat and Moments).
package com.evrovan.sharelib.core;

import android.content.Context;

public abstract class AbsWeixinPlatform extends PassportPlatform {

    public AbsWeixinPlatform(Context context) {
        super(context);
    }
}

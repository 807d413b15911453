// Stand-in for QQPlatformPassport of the share SDK: the QQ platform ("QQ").
package com.evrovan.sharelib.core;

import android.content.Context;

public class QQPlatformPassport extends PassportPlatform {

    public QQPlatformPassport(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "QQ";
    }
}

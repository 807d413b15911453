// Stand-in for QzonePlatformPassport of the share SDK: the Qzone platform ("QQ空间"), served through the QQ app.
package com.evrovan.sharelib.core;

import android.content.Context;

public class QzonePlatformPassport extends PassportPlatform {

    public QzonePlatformPassport(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "QQ空间";
    }
}

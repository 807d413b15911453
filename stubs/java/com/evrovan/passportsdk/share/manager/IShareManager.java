// Stand-in for IShareManager of the passport SDK: shares a BaseShareObject and reports to the listener.
package com.evrovan.passportsdk.share.manager;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.share.entity.BaseShareObject;

public interface IShareManager {

    enum ShareType {
        SHARE_TO_WEIBO_TYPE_IMAGE
    }

    void share(BaseShareObject shareObject, IResponseUIListener listener);

    void destroy();
}

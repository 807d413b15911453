// Stand-in for WeiboShareObject of the passport SDK: a share to Weibo.
package com.evrovan.passportsdk.share.entity;

import com.evrovan.passportsdk.share.manager.IShareManager;

public class WeiboShareObject extends BaseShareObject {
    public IShareManager.ShareType shareType;
}

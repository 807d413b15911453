// Stand-in for ILoginCallback of the share SDK: the sign-in result, as the passport SDK gives it.
package com.evrovan.sharelib.core;

import com.evrovan.passportsdk.IResponseUIListener;

public interface ILoginCallback extends IResponseUIListener {
}

// Stand-in for PlatformActionListener of the share SDK: told how a platform's action went.
package com.evrovan.sharelib.core;

import java.util.HashMap;

public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, int errorCode, String message);

    void onCancel(Platform platform, int action);

    void onSelected(Platform platform, int action);

    void onException(Platform platform, int action, Throwable t);
}

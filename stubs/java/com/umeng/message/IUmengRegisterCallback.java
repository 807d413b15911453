// Stand-in for IUmengRegisterCallback of the Umeng push SDK: the registration result.
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String code, String message);
}

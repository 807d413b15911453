// Stand-in for IResponseUIListener of the passport SDK: the result of a sign-in or share.
package com.evrovan.passportsdk;

import org.json.JSONObject;

public interface IResponseUIListener {
    void onSuccess(JSONObject response);

    void onFail(int errCode, String errStr);
}

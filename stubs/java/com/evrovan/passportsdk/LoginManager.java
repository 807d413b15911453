// Stand-in for the passport SDK's sign-in manager: the provider's app counts as installed when its package is; sign-in completes at once with a local account built from the device.
package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class LoginManager {

    private final LoginManagerFactory.ProviderType mType;

    LoginManager(LoginManagerFactory.ProviderType type) {
        mType = type;
    }

    public boolean isInstalled(Context context) {
        if (mType.packageName == null) {
            return true;
        }
        try {
            context.getPackageManager().getPackageInfo(mType.packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The account: "userid" derived from the device's ANDROID_ID, a fresh "sgid" session token, "nickname" the device model, "provider". */
    public void login(Activity activity, IResponseUIListener listener) {
        if (!isInstalled(activity)) {
            listener.onFail(PassportConstant.ERR_CODE_NOT_INSTALL, mType.packageName + " is not installed");
            return;
        }
        String device = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            listener.onSuccess(new JSONObject()
                    .put("userid", UUID.nameUUIDFromBytes((mType + ":" + device).getBytes()).toString())
                    .put("sgid", UUID.randomUUID().toString())
                    .put("nickname", Build.MODEL)
                    .put("provider", mType.name()));
        } catch (JSONException e) {
            listener.onFail(PassportConstant.ERR_CODE_LOGIN_SENT_FAILED, e.getMessage());
        }
    }

    // Sign-in finishes inside login(), so nothing is held between calls.
    public void destroy() {
    }
}

package com.evrovan.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.evrovan.app.AppConfig;
import com.evrovan.app.SogouPreferences;
import com.evrovan.app.stats.UmengStats;
import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.LoginManager;
import com.evrovan.passportsdk.LoginManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The signed-in user. The passport SDK's sign-in answer (JSON: userid, sgid, nickname, provider)
 * is kept in the prefs and read back as a ShareInfo: userId, sgid and nickname; the avatar stays
 * empty (the SDK gives none).
 */
public class LoginHelper {

    public interface LoginListener {
        void onLoginSuccess(ShareInfo userInfo);

        void onLoginFailed(int errCode, String msg);
    }

    /** Sent after sign-in and sign-out; the profile tab listens to it. */
    public static final String ACTION_LOGIN_FEEDBACK = "android.intent.action.broad_cast_login_feedback";

    private static final String KEY_LOGIN = "weixin_login";
    private static final String KEY_USER = "weixin_user_info";

    private static final LoginHelper instance = new LoginHelper();

    // Listeners remove themselves while being told.
    private final List<LoginListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<LoginManagerFactory.ProviderType, LoginManager> loginManagers =
            new EnumMap<>(LoginManagerFactory.ProviderType.class);

    public static LoginHelper getInstance() {
        return instance;
    }

    public void addListener(LoginListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LoginListener listener) {
        listeners.remove(listener);
    }

    public void release() {
        listeners.clear();
    }

    private LoginManager getLoginManager(Context context, LoginManagerFactory.ProviderType type) {
        LoginManager manager = loginManagers.get(type);
        if (manager == null) {
            manager = LoginManagerFactory.getInstance(context)
                    .createLoginManager(context, LoginManagerFactory.userEntity, type);
            loginManagers.put(type, manager);
        }
        return manager;
    }

    public void destroyLoginManagers() {
        for (LoginManager manager : loginManagers.values()) {
            manager.destroy();
        }
        loginManagers.clear();
    }

    public boolean isWechatClientInstalled(Activity activity) {
        return getLoginManager(activity, LoginManagerFactory.ProviderType.WECHAT).isInstalled(activity);
    }

    public boolean isQqClientInstalled(Activity activity) {
        return getLoginManager(activity, LoginManagerFactory.ProviderType.QQ).isInstalled(activity);
    }

    /**
     * Signs in through the provider. Success stores the user, syncs the cookies, sends the login
     * broadcast and tells the listeners, then the callback; a failure tells the listeners, then the
     * callback.
     */
    void login(final Activity activity, LoginManagerFactory.ProviderType type, final IResponseUIListener callback) {
        getLoginManager(activity, type).login(activity, new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject user) {
                setWeixinLogin(true);
                saveWeixinUserInfo(user.toString());
                syncLoginCookies(true);
                activity.sendBroadcast(new Intent(ACTION_LOGIN_FEEDBACK));
                ShareInfo userInfo = getUserInfo();
                for (LoginListener listener : listeners) {
                    listener.onLoginSuccess(userInfo);
                }
                callback.onSuccess(user);
            }

            @Override
            public void onFail(int errCode, String errStr) {
                for (LoginListener listener : listeners) {
                    listener.onLoginFailed(errCode, errStr);
                }
                callback.onFail(errCode, errStr);
            }
        });
    }

    /** Signs out: forgets the user and its cookie, and sends the login broadcast. */
    public void logout(Context context) {
        setWeixinLogin(false);
        saveWeixinUserInfo("");
        setLoginCookie("sgid=; max-age=0", true);
        context.sendBroadcast(new Intent(ACTION_LOGIN_FEEDBACK));
    }

    public boolean isWeixinLogin() {
        return SogouPreferences.getInstance().getBoolean(KEY_LOGIN, false);
    }

    public void setWeixinLogin(boolean login) {
        SogouPreferences.getInstance().setBoolean(KEY_LOGIN, login);
    }

    /** json is the SDK's sign-in answer; "" forgets the user. */
    public void saveWeixinUserInfo(String json) {
        SogouPreferences.getInstance().setString(KEY_USER, json);
    }

    private JSONObject getStoredUser() {
        String json = SogouPreferences.getInstance().getString(KEY_USER, "");
        try {
            return TextUtils.isEmpty(json) ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Null when nobody is signed in. */
    public ShareInfo getUserInfo() {
        JSONObject user = getStoredUser();
        if (user == null) {
            return null;
        }
        ShareInfo info = new ShareInfo();
        info.setUserId(user.optString("userid"));
        info.setSgid(user.optString("sgid"));
        info.setNickname(user.optString("nickname"));
        return info;
    }

    /** The signed-in user's id, "" when nobody is signed in. */
    public String getPassportId() {
        ShareInfo user = getUserInfo();
        return user == null ? "" : user.getUserId();
    }

    /** The signed-in user's sgid, null when nobody is signed in. */
    public String getSgid() {
        ShareInfo user = getUserInfo();
        return user == null ? null : user.getSgid();
    }

    /** Whether userId is the signed-in user and signed in with the passport's own account (手机号). */
    public boolean isSogouLogin(String userId) {
        JSONObject user = getStoredUser();
        return user != null && LoginManagerFactory.ProviderType.PHONE.name().equals(user.optString("provider"))
                && TextUtils.equals(userId, user.optString("userid"));
    }

    /**
     * Gives the signed-in user's sgid to the web pages as a cookie; flush writes the cookie store
     * out at once. False when nobody is signed in.
     */
    public boolean syncLoginCookies(boolean flush) {
        ShareInfo user = getUserInfo();
        if (user == null) {
            return false;
        }
        setLoginCookie("sgid=" + user.getSgid(), flush);
        return true;
    }

    private void setLoginCookie(String cookie, boolean flush) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(AppConfig.userCenterUrl, cookie + "; path=/");
        if (flush && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        }
    }

    /** type: wechat, qq or sogou. */
    public void reportLoginStat(String type) {
        UmengStats.onEvent("login_" + type);
    }

    public void reportLoginSuccessStat(String type) {
        UmengStats.onEvent("login_success_" + type);
    }
}

/*
 * Registers the device with the plus backend and sends requests that need its udid and token. The
 * constructor loads the cached udid and token from shared preferences and fills commonParams with
 * app and device fields. sendWithAuth first obtains a udid through signUp and a token through
 * signIn. It then hands the request to the subclass's post and maps the reply to status 0, 1 or 4
 * with handleEventResponse. A status of 1 means an id was cleared, so the loop fetches it again.
 * udid and token are static, so all instances share them, and every change is mirrored to
 * preferences.
 */
package com.evrovan.plus.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.evrovan.plus.SogouPlus;
import com.evrovan.plus.model.ApiResponse;
import com.evrovan.plus.model.ForbiddenException;
import com.evrovan.plus.model.data.SignResult;
import com.evrovan.plus.net.HttpClient;
import com.evrovan.plus.util.DeviceInfoProvider;
import com.evrovan.plus.util.JsonUtil;
import com.evrovan.plus.util.Logger;
import com.evrovan.plus.util.PrefsHelper;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * 负责所有网络请求
 */
public abstract class ReportManager {
    private static final String tag = ReportManager.class.getCanonicalName();
    Context context;

    /**
     * Parameters sent with signup and signin only. addSignUpParams and addSignInParams mutate them
     * before each request, so ts, udId and uid always reflect the latest call.
     */
    private Map<String, String> commonParams = new HashMap<>();
    HttpClient httpClient;

    /**
     * Shared across instances and threads. An empty string means there is no id yet, and each
     * constructor call overwrites both values with the stored ones.
     */
    static volatile String udid;
    static volatile String token;
    static String baseUrl = "https://plus.evrovan.com";

    /**
     * Passed to httpClient.request for signup and signin. post receives no such flag.
     */
    boolean encrypted = false;

    ReportManager(Context context) {
        this.context = context;
        httpClient = new HttpClient(context);

        SharedPreferences pref = PrefsHelper.getPrefs(context);
        udid = pref.getString("sogouplus_udid", "");
        token = pref.getString("sogouplus_token", "");

        commonParams.put("appId", SogouPlus.getAppId());
        commonParams.put("channel", SogouPlus.getChannel());
        commonParams.put("osName", DeviceInfoProvider.getInstance(context).getOsName());
        commonParams.put("appVer", DeviceInfoProvider.getInstance(context).getAppVer());
        commonParams.put("sdk", DeviceInfoProvider.getInstance(context).getSdk());

        Logger.debug(tag, "init ReportManager, appId:" + SogouPlus.getAppId() + ", channel:" + SogouPlus.getChannel() +
                ", udId:" + udid);
    }


    /**
     * Returns 4 only when the reply holds both a non-empty udId and a non-empty token. Returns 0
     * on a null, failed or incomplete reply. Throws ForbiddenException when the failure is
     * forbidden.
     */
    private int signUp() {
        addSignUpParams();

        // The body is the JSON form of the device info provider, the same payload signIn sends.
        byte[] body = JsonUtil.toJson(DeviceInfoProvider.getInstance(context)).getBytes();

        // The anonymous TypeToken subclass keeps the generic type, so the parser can build an
        // ApiResponse<SignResult>.
        Type type = new TypeToken<ApiResponse<SignResult>>() {
        }.getType();
        ApiResponse<SignResult> result = (ApiResponse<SignResult>) httpClient.request(baseUrl + "/api/v1/signup", commonParams, body, type, encrypted);
        if (result == null) {
            Logger.error(tag, "not valid response for signup");
            return 0;
        }
        if (result.isFail()) {
            Logger.error(tag, "signup failed. " + result.getError());
            if (result.isForbidden()) {
                throw new ForbiddenException("signup failed. " + result.getError());
            }
            return 0;
        }
        // Both values are required. If either is empty, the stored udid and token are left
        // unchanged.
        if (!TextUtils.isEmpty(result.getData().getUdId()) && !TextUtils.isEmpty(result.getData().getToken())) {
            udid = result.getData().getUdId();
            token = result.getData().getToken();
            SharedPreferences.Editor editor = PrefsHelper.getPrefs(context).edit();
            editor.putString("sogouplus_udid", udid);
            editor.putString("sogouplus_token", token);
            // commit writes synchronously, so the ids are on disk before 4 is returned.
            editor.commit();
            return 4;
        } else {
            Logger.error(tag, "udId or token empty for signup");
            return 0;
        }
    }


    /**
     * Performs the actual authenticated request. sendWithAuth passes the result through
     * handleEventResponse, which treats null as a failure.
     */
    abstract ApiResponse post(String url, Map<String, String> commonParams, byte[] body);

    // 状态码：0 失败，1 需重新注册或登录后重试，4 成功
    ApiResponse sendWithAuth(String url, Map<String, String> signinParams, byte[] body) {
        // Each flag allows one signup and one signin per call, which keeps the loop bounded.
        // Example: post returns unauthorized, so the token is cleared and signIn yields 4, then
        // post runs again. If it is unauthorized a second time, signedIn is already set and status
        // 0 is returned.
        boolean signedUp = false;
        boolean signedIn = false;
        while (true) {
            if (TextUtils.isEmpty(udid)) {
                if (signedUp) {
                    ApiResponse failed = new ApiResponse();
                    failed.setStatus(0);
                    return failed;
                }
                // The check is repeated inside the lock because another thread may have finished
                // signing up while this one waited.
                synchronized (udid) {
                    if (TextUtils.isEmpty(udid)) {
                        int rcode = signUp();
                        if (rcode != 4) {
                            ApiResponse failed = new ApiResponse();
                            failed.setStatus(0);
                            return failed;
                        }
                        signedUp = true;
                    }
                }
            }
            // A successful signUp also sets the token, so signIn only runs when the udid exists
            // but the token is missing.
            if (TextUtils.isEmpty(token)) {
                if (signedIn) {
                    ApiResponse failed = new ApiResponse();
                    failed.setStatus(0);
                    return failed;
                }
                synchronized (token) {
                    if (TextUtils.isEmpty(token)) {
                        int rcode = signIn();
                        // A 1 means the server did not know the udid. signIn cleared it, so the
                        // next pass signs up, which also supplies a token.
                        if (rcode == 1) {
                            signedIn = true;
                            continue;
                        }
                        if (rcode != 4) {
                            ApiResponse failed = new ApiResponse();
                            failed.setStatus(0);
                            return failed;
                        }
                        signedIn = true;
                    }
                }
            }

            ApiResponse awsRes = post(url, signinParams, body);
            awsRes = handleEventResponse(awsRes);
            int rcode = awsRes.getStatus();
            // Only status 1 loops, because the stale id was cleared and must be fetched again
            // before retrying.
            if (rcode != 1) {
                return awsRes;
            }
        }
    }


    /**
     * Maps a reply to a status. null and unrecognised failures give 0. Unauthorized clears the
     * token and gives 1. Not found clears both ids and gives 1. Success gives 4.
     */
    private ApiResponse handleEventResponse(ApiResponse result) {
        if (result == null) {
            Logger.error(tag, "not valid response for send event");
            result = new ApiResponse();
            result.setStatus(0);
        } else if (result.isFail()) {
            Logger.error(tag, "error sent to event api. " + result.getError());
            if (result.isUnauthorized()) {
                Logger.debug(tag, "token expired, try signin");
                // With the token cleared in memory and in preferences, the next pass of
                // sendWithAuth signs in again.
                token = "";
                PrefsHelper.remove(context, "sogouplus_token");
                result.setStatus(1);
            } else if (result.isNotFound()) {
                Logger.debug(tag, "udid not found, try signup");
                // Both ids are cleared here because a new udid comes with its own token from
                // signup.
                udid = "";
                token = "";
                SharedPreferences.Editor editor = PrefsHelper.edit(context);
                editor.remove("sogouplus_udid").remove("sogouplus_token");
                editor.commit();
                result.setStatus(1);
            } else {
                result.setStatus(0);
            }
        } else {
            result.setStatus(4);
        }

        return result;
    }


    /**
     * Not found is checked before the general failure case, so an unknown device returns 1 and
     * triggers signup rather than 0.
     */
    private int signIn() {
        addSignInParams();

        byte[] body = JsonUtil.toJson(DeviceInfoProvider.getInstance(context)).getBytes();

        Type type = new TypeToken<ApiResponse<SignResult>>() {
        }.getType();
        ApiResponse<SignResult> result = (ApiResponse<SignResult>) httpClient.request(baseUrl + "/api/v1/signin", commonParams, body, type, encrypted);
        if (result == null) {
            Logger.error(tag, "not valid response for signin");
            return 0;
        }
        if (result.isNotFound()) {
            Logger.error(tag, "device not exists. try to signup");
            udid = "";
            SharedPreferences.Editor editor = PrefsHelper.edit(context);
            editor.remove("sogouplus_udid");
            editor.commit();
            return 1;
        }
        if (result.isFail()) {
            Logger.error(tag, "signin failed. " + result.getError());
            if (result.isForbidden()) {
                throw new ForbiddenException("signin failed. " + result.getError());
            }
            return 0;
        }

        String newToken = result.getData().getToken();
        // A null token becomes an empty string so the emptiness check below applies. The shared
        // token is therefore empty after this failure.
        token = newToken == null ? "" : newToken;
        if (TextUtils.isEmpty(token)) {
            Logger.error(tag, "token in signin response empty");
            return 0;
        }
        PrefsHelper.putString(context, "sogouplus_token", token);
        return 4;
    }

    /**
     * Any udId left over from an earlier signin is removed, because signup is meant for a device
     * that has no udid. ts is refreshed on every call.
     */
    private void addSignUpParams() {
        commonParams.put("ts", String.valueOf(System.currentTimeMillis()));
        commonParams.remove("udId");
        commonParams.put("uid", SogouPlus.getUserId());
    }


    /**
     * Sends the current udid so the server can issue a token for it.
     */
    private void addSignInParams() {
        commonParams.put("ts", String.valueOf(System.currentTimeMillis()));
        commonParams.put("udId", udid);
        commonParams.put("uid", SogouPlus.getUserId());
    }


    /**
     * Returns an empty string until a signup has succeeded or a udid has been loaded from
     * preferences.
     */
    public static String getUdid() {
        return udid;
    }
}

/*
 * Requests the remote config through the weixin topic pingback provider, parses and applies it
 * inside convert, then passes the result on to the caller's listener. The caller gets null data
 * when the response is not a success. The static hasConfig flag is set only after the listener
 * returns, and only for a successful config.
 */
package com.evrovan.weixintopic.config;

import android.content.Context;

import com.evrovan.pingback.PingBackProviders;
import com.taltevel.common.net.http.request.ConvertCallback;
import com.taltevel.common.net.http.request.Response;

import org.json.JSONObject;

/**
 * 获取远程配置的发起器
 */
public class ConfigFetcher {

    private static boolean hasConfig = false;

    public static void fetch(Context context, final ConvertCallback<JSONObject, ConfigResponse> listener) {

        PingBackProviders.getWeixinTopic().requestConfig(context, new ConvertCallback<JSONObject, ConfigResponse>() {

            @Override
            public ConfigResponse convert(Response<JSONObject> response) {
                return parseResponse(response);
            }

            public ConfigResponse parseResponse(Response<JSONObject> response) {
                ConfigResponse result = null;
                // apply() runs here, before onResponse, so the stored settings are already updated
                // when the caller's listener fires.
                if (response.isSuccess()) {
                    result = ConfigResponse.parse(response.getData());
                    result.apply();
                }

                return result;
            }

            @Override
            public void onResponse(Response<JSONObject> response, ConfigResponse data) {
                handleResult(response, data);
            }

            public void handleResult(Response<JSONObject> response, ConfigResponse result) {
                listener.onResponse(response, result);
                // hasConfig is still unset while the listener runs, because this check comes after
                // the call.
                if (result != null && result.isSuccess()) {
                    hasConfig = true;
                }
            }

            @Override
            public void onFailure(Response<JSONObject> response) {
                listener.onFailure(response);
            }
        });
    }

}

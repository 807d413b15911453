/*
 * Reports a user action on a query as a fire-and-forget HTTP POST. send fills a fixed set of
 * guess-want parameters. post turns them into a JSON payload, adding device, channel, version,
 * time and saved-location fields, then encrypts it with AES and sends it as a form-style body. The
 * response is never read.
 */
package com.evrovan.pingback;

import android.content.Context;

import com.evrovan.app.SogouApplication;
import com.evrovan.log.AesCipher;
import com.evrovan.log.DeviceIds;
import com.evrovan.log.LocationHelper;
import com.taltevel.common.net.http.request.BaseResponseCallback;
import com.taltevel.common.net.http.request.HttpRequests;
import com.taltevel.common.net.http.request.RequestHandle;
import com.taltevel.common.net.http.request.Response;
import com.taltevel.common.net.http.request.ResponseCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PingBackSenderImpl implements PingBackSender {

    String logTag = "PingBack";

    @Override
    public void send(Context context, String query, int position) {
        // Fixed values: an empty appendix, page 1, action 1 and source 2.
        sendGuessWant(context, query, "", position, 1, 1, 2);
    }

    private void sendGuessWant(Context context,
                               String query,
                               String appendix,
                               int position,
                               int pageNum,
                               int action,
                               int fromSource) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("query", query);
        params.put("appendix", appendix);
        params.put("req_ver", 5);
        params.put("action", action);
        // source is sent as a string, while the other numbers stay JSON numbers.
        params.put("source", fromSource + "");
        params.put("position", position);
        params.put("pagenum", pageNum);
        String apiPart = "/appsearch_guesswant_useract";
        // mid is sent both in the URL query and in the payload.
        String url = getBaseUrl() + apiPart + "?mid=" + DeviceIds.getMid();
        post(context, url, params);
    }

    private void post(Context context, String url, HashMap<String, Object> params) {
        String json = "";
        try {
            JSONObject object = buildPayload(context, params);
            json = object.toString();
            if (shouldEncrypt()) {
                // Encryption always runs because shouldEncrypt returns true, and the ciphertext
                // replaces the JSON text.
                json = AesCipher.getInstance().encrypt(json, "YOUR_ENCRYPT_KEY");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If building or encrypting throws, the request is still sent, with a body of just
            // "req=".
            json = "";
        }
        // The payload is appended after "req=" without URL-encoding.
        String body = "req=" + json;
        // All three callbacks are empty, so success, failure and errors are all ignored.
        ResponseCallback<String> callback = new BaseResponseCallback<String>() {
            @Override
            public void onResponse(Response<String> response) {
            }

            @Override
            public void onFailure(Response<String> response) {
            }

            @Override
            public void onError(Response<String> response) {
            }
        };
        enqueueRequest(context, url, true, body, callback);
    }

    private RequestHandle enqueueRequest(Context context,
                                         String url,
                                         boolean json,
                                         String body,
                                         ResponseCallback<String> callback) {
        return HttpRequests.post(url)
            .context(context)
            .body(body)
            .build()
            .enqueue(callback);
    }

    private JSONObject buildPayload(Context context, HashMap<String, Object> params)
        throws JSONException {
        JSONObject object = new JSONObject();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                Object value = entry.getValue();
                // A null value is replaced with "" because org.json's put with null removes the
                // key instead of storing it.
                if (value == null) {
                    value = "";
                }
                object.put(entry.getKey(), value);
            }
        }
        // The fixed fields are put after the params, so a param with the same name, such as "mid",
        // is overwritten.
        object.put("mid", DeviceIds.getMid());
        object.put("userinfo", DeviceIds.getDeviceInfo(context));
        object.put("distribution", DeviceIds.getChannel(context));
        object.put("ver", SogouApplication.VERSION_NAME);
        object.put("os", "android");
        object.put("timeMillis", System.currentTimeMillis() + "");
        LocationHelper.LocationInfo locationInfo = LocationHelper.readSavedLocation();
        if (locationInfo != null) {
            // Written as "longitude,latitude", for example "116.3,39.9"; the field is left out
            // when no location was saved.
            object.put("location", locationInfo.getLongitude() + "," + locationInfo.getLatitude());
        }
        return object;
    }


    public String getBaseUrl() {
        return "http://api.example";
    }

    private static boolean shouldEncrypt() {
        return true;
    }
}

/*
 * Sends a blocking HTTP GET and returns the response body as a UTF-8 string, or null if anything
 * throws. Callers may add request headers.
 */
package com.evrovan.log;

import android.text.TextUtils;

import com.taltevel.common.util.FileUtils2;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

@Deprecated
public class HttpUtil {

    @Deprecated
    public static String fetch(String url) {
        return fetch(url, null);
    }
    @Deprecated
    public static String fetch(String url, Map<String, String> headers) {
        String res = null;
        try {
            URL mURL = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) mURL.openConnection();

            if(headers != null){
                for(String key : headers.keySet()){
                    String value = headers.get(key);
                    // Headers with an empty key or value are skipped.
                    if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)){
                        connection.setRequestProperty(key, value);
                    }
                }
            }

            // Set after the caller's headers, so it replaces any Content-type the caller passed.
            connection.setRequestProperty("Content-type",
                    "application/x-www-form-urlencode");
            connection.setRequestMethod("GET");
            // HttpURLConnection throws here for error statuses such as 404, so those also yield
            // null.
            InputStream inputStream = connection.getInputStream();
            res = FileUtils2.readToString(inputStream, "UTF-8");
        } catch (Throwable e) {
        }
        return res;
    }

}

package com.evrovan.udp.httprequest.params;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.Buffer;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/** Request parameters, for a query string or a body, plus files for a multipart body. */
public class RequestParams {

    private final Map<String, String> params = new HashMap<>();
    private final Map<String, File> files = new HashMap<>();

    public void put(String key, String value) {
        params.put(key, value);
    }

    public void putAll(Map<String, String> map) {
        params.putAll(map);
    }

    public void putFile(String name, File file) {
        files.put(name, file);
    }

    public boolean hasFiles() {
        return !files.isEmpty();
    }

    public Map<String, String> getParams() {
        return params;
    }

    /** url plus the UTF-8 encoded parameters, after "?" or "&"; url itself when there are none. */
    public String appendToUrl(String url) {
        if (params.isEmpty()) {
            return url;
        }
        List<NameValuePair> pairs = new ArrayList<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        }
        return url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(pairs, HTTP.UTF_8);
    }

    /** A multipart/form-data body of the parameters and files; null if a file can't be read. */
    public HttpEntity getEntity() {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> e : params.entrySet()) {
            builder.addFormDataPart(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, File> e : files.entrySet()) {
            builder.addFormDataPart(e.getKey(), e.getValue().getName(), RequestBody.create(null, e.getValue()));
        }
        MultipartBody body = builder.build();
        Buffer buffer = new Buffer();
        try {
            body.writeTo(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        ByteArrayEntity entity = new ByteArrayEntity(buffer.readByteArray());
        entity.setContentType(body.contentType().toString());
        return entity;
    }
}

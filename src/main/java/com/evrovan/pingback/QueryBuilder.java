/*
 * Builds a URL query string from key/value pairs added through chained calls, kept in insertion
 * order and joined as key=value with '&'. Only the op_para and profile_para values are
 * URL-encoded; all other keys and values are appended exactly as given.
 */
package com.evrovan.pingback;

import android.content.Context;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.evrovan.app.SogouApplication;
import com.evrovan.log.DeviceIds;

import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

public class QueryBuilder {

    private Context context;

    /**
     * Duplicates are kept, so adding the same key twice puts it twice in the output.
     */
    private List<Pair<String, String>> params;

    public QueryBuilder(Context context) {
        this.context = context;
        params = new LinkedList<>();
    }

    public QueryBuilder addParam(String key, String value) {
        params.add(new Pair<>(key, value));
        return this;
    }

    public QueryBuilder addMid() {
        return addParam("mid", DeviceIds.getMid());
    }

    public QueryBuilder addProduct() {
        return addParam("product", "ttnews");
    }

    public QueryBuilder addXid() {
        return addParam("xid", DeviceIds.getUuid());
    }

    public QueryBuilder addOp(String op) {
        return addParam("op", op);
    }

    public QueryBuilder addVersion() {
        return addParam("ver", SogouApplication.VERSION_NAME);
    }

    public QueryBuilder setEncrypt(String encrypt) {
        return addParam("encrypt", encrypt);
    }

    public QueryBuilder addOpPara(String opPara) {
        return addParam("op_para", encode(opPara));
    }

    public QueryBuilder addProfilePara(String profilePara) {
        return addParam("profile_para", encode(profilePara));
    }

    private String encode(String param) {
        // Null or empty input gives "", so the key is still written, as in "op_para="; the
        // one-argument URLEncoder.encode uses the platform default charset.
        return TextUtils.isEmpty(param) ? "" : URLEncoder.encode(param);
    }

    public String build() {
        StringBuilder builder = new StringBuilder();
        for (Pair<String, String> pair: params) {
            appendParam(builder, pair.first, pair.second);
        }
        return builder.toString();
    }

    private void appendParam(StringBuilder builder, String key, String value) {
        // Only null values are dropped, and an empty string still produces "key="; for example
        // a→"1", b→null, c→"" builds "a=1&c=".
        if (value == null) {
            return;
        }
        // '&' goes before every pair except the first one written, so skipped nulls leave no stray
        // separator.
        if (builder.length() > 0) {
            builder.append('&');
        }
        builder.append(key);
        builder.append('=');
        builder.append(value);
    }

}

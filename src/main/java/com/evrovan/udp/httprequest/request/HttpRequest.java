/*
 * Wraps the Apache HTTP client to send one GET, form POST or multipart POST. Each instance gets
 * its own client and context. The constructor fixes the method, sync mode, URL and callback and
 * builds the client. Callers then add headers, body params or files, and finally call execute.
 * execute builds the request and hands it either to an AsyncRequestTask on a static pool shared by
 * all instances, or to a SyncRequestTask. Both tasks receive the callback.
 */
package com.evrovan.udp.httprequest.request;

import com.evrovan.udp.httprequest.core.AsyncRequestTask;
import com.evrovan.udp.httprequest.core.RetryHandler;
import com.evrovan.udp.httprequest.core.SyncRequestTask;
import com.evrovan.udp.httprequest.params.RequestHeaders;
import com.evrovan.udp.httprequest.params.RequestParams;
import com.evrovan.udp.httprequest.ssl.SslSocketFactoryProvider;
import com.evrovan.udp.push.util.HttpLogger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;
import org.apache.http.util.EntityUtils;

public class HttpRequest {

    /**
     * Only this value of async means asynchronous. Any other value runs the request synchronously.
     */
    private static final int REQUEST_ASYNC = 0;
    private static final int REQUEST_GET = 10;
    private static final int REQUEST_POST = 11;
    private static final int REQUEST_MULTIPART = 12;

    private static String charset = HTTP.UTF_8;

    /**
     * Names threads "HttpRequest #1", "HttpRequest #2" and so on. They run at NORM_PRIORITY - 1,
     * that is 4, a little below normal work.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        public Thread newThread(Runnable runnable) {
            Thread result = new Thread(runnable, "HttpRequest #" + counter.getAndIncrement());
            result.setPriority(Thread.NORM_PRIORITY - 1);
            return result;
        }
    };

    /**
     * 提交任务的线程池
     */
    private static final Executor executor = Executors.newFixedThreadPool(3, threadFactory);

    /***
     * 请求地址
     */
    private String url;

    /***
     * 请求相关
     */
    private RequestParams postParams;
    private RequestParams bodyParams;
    private RequestHeaders headers;
    private AsyncRequestTask asyncTask;
    private SyncRequestTask syncTask;

    /***
     * 是否异步
     */
    private int async;

    /***
     * 链接超时
     */
    private int timeout = 10000;

    /***
     * 每个路由最大链接数
     */
    private int maxConnectionsPerRoute = 5;

    /***
     * TCP/IP 数据接收缓存
     */
    private int bufferSize = 8192;

    /***
     * Http 客户端与上下文
     */
    private AbstractHttpClient httpClient;
    /**
     * Wrapped in SyncBasicHttpContext so that pool threads can share it.
     */
    private HttpContext httpContext;

    /***
     * 请求方法
     */
    private int method;

    /***
     * 回调
     */
    private ResponseCallback responseCallback;// 请求回调

    public RequestHeaders getHeaders() {
        return headers;
    }

    public RequestParams getBodyParams() {
        return bodyParams;
    }

    /**
     * constructor
     * @param async 是否异步
     * @param type 请求方式
     * @param url 请求地址
     */
    public HttpRequest(int async, int type, String url, ResponseCallback responseCallback) {

        this.method = type;
        this.async = async;
        this.url = url;

        if (!this.url.startsWith("http")) {
            this.url = "http://" + this.url;
        }

        // A null callback is replaced, so the tasks always receive a non-null callback.
        if (responseCallback == null) {
            this.responseCallback = new DefaultResponseCallback();
        } else {
            this.responseCallback = responseCallback;
        }

        initClient();
    }

    /**
     * Reads timeout, maxConnectionsPerRoute and bufferSize once. Because it runs from the
     * constructor, the field initializer values (10000 ms, 5, 8192) are the ones applied.
     */
    private void initClient() {
        headers = new RequestHeaders();
        bodyParams = new RequestParams();
        postParams =  new RequestParams();

        /** 基本参数装配 */
        BasicHttpParams params = new BasicHttpParams();
        // The same 10000 ms limits waiting for a pooled connection, connecting, and each socket
        // read.
        ConnManagerParams.setTimeout(params, timeout);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(maxConnectionsPerRoute));
        // Up to 5 connections per host and 10 in total across this client's pool.
        ConnManagerParams.setMaxTotalConnections(params, 10);
        HttpConnectionParams.setSoTimeout(params, timeout);
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setTcpNoDelay(params, true);
        HttpConnectionParams.setSocketBufferSize(params, bufferSize);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        /** 注册 Scheme */
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // If the SSL factory fails, the error is only printed and the client is built with just
        // the http scheme.
        try {
            registry.register(new Scheme("https", SslSocketFactoryProvider.getSocketFactory(), 443));
        } catch (KeyManagementException e2) {
            e2.printStackTrace();
        } catch (KeyStoreException e2) {
            e2.printStackTrace();
        } catch (NoSuchAlgorithmException e2) {
            e2.printStackTrace();
        } catch (CertificateException e2) {
            e2.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A thread-safe manager is needed because async requests run on pool threads.
        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);

        httpClient = new DefaultHttpClient(manager, params);
        httpClient.setHttpRequestRetryHandler(new RetryHandler());
        httpContext = new SyncBasicHttpContext(new BasicHttpContext());

        addDefaultHeaders();
    }

    private void addDefaultHeaders() {
        headers.put("accept-charset", "utf-8");
        headers.put("user-agent" , "com.evrovan.upd.sdk");
    }

    private void applyHeaders(HttpRequestBase requestBase) {

        // Headers with null or empty values are skipped rather than sent blank.
        for (String key : headers.getMap().keySet()) {
            String value = headers.getMap().get(key);
            if (value == null || value.equals("")) {
                // do nothing
            } else {
                requestBase.addHeader(key, value);
            }
        }

    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void addBodyParams(HashMap<String, String> params) {
        bodyParams.putAll(params);
    }

    public void addBodyParam(String key, String value) {
        bodyParams.put(key, value);
    }

    public void addFile(String fileName, File file) {
        bodyParams.putFile(fileName, file);
    }

    /**
     * Each method must have been set up with addHeader or addBodyParam before this call. The
     * method code picks the branch, and an unknown code does nothing and never calls the callback.
     */
    public void execute() {
        switch (method) {
            case REQUEST_GET:

                // For GET the body params go into the query string. The url field itself is
                // replaced with the result.
                url = bodyParams.appendToUrl(url);

                HttpGet httpGet = new HttpGet(url + "");
                applyHeaders(httpGet);
                if (async == REQUEST_ASYNC) {
                    // Only async requests are logged here. GET logs no body.
                    HttpLogger.getInstance(null).logRequest(httpGet.getRequestLine().toString(),
                            httpGet.getAllHeaders(), null);
                    asyncTask = new AsyncRequestTask(httpClient, httpContext, responseCallback, httpGet, method);
                    asyncTask.execute(executor, httpGet);
                } else {
                    syncTask = new SyncRequestTask(httpClient, httpContext, responseCallback, httpGet, method);
                    syncTask.execute();
                }

                break;
            case REQUEST_POST:

                // For POST the query comes from postParams, while bodyParams become the request
                // body.
                url = postParams.appendToUrl(url);;

                HttpPost httpPost = new HttpPost(url + "");

                applyHeaders(httpPost);

                // 另建一份实体仅用于日志输出
                HttpEntity entity = buildEntity(bodyParams);
                // Reading an entity for the log consumes it. A second entity built from the same
                // params keeps the one that is sent unread.
                HttpEntity entityLog = buildEntity(bodyParams);

                httpPost.setEntity(entity);

                if (async == REQUEST_ASYNC) {
                    try {
                        // A logging failure is printed and does not stop the request.
                        HttpLogger.getInstance(null).logRequest(httpPost.getRequestLine().toString(),
                                httpPost.getAllHeaders(), EntityUtils.toString(entityLog, charset));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    asyncTask = new AsyncRequestTask(httpClient, httpContext, responseCallback, httpPost, method);
                    asyncTask.execute(executor, httpPost);
                } else {
                    syncTask = new SyncRequestTask(httpClient, httpContext, responseCallback, httpPost, method);
                    syncTask.execute();
                }
                break;
            case REQUEST_MULTIPART:

                url = postParams.appendToUrl(url);

                HttpPost multipartPost = new HttpPost(url + "");
                applyHeaders(multipartPost);
                // Multipart posts are sent without request logging in either mode.
                multipartPost.setEntity(buildEntity(bodyParams));
                if (async == REQUEST_ASYNC) {
                    asyncTask = new AsyncRequestTask(httpClient, httpContext, responseCallback, multipartPost, method);
                    asyncTask.execute(executor, multipartPost);
                } else {
                    syncTask = new SyncRequestTask(httpClient, httpContext, responseCallback, multipartPost, method);
                    syncTask.execute();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uses the params' own entity when files are attached, otherwise a URL-encoded form in
     * charset. For example, {q=a b} becomes "q=a+b". Returns null if the charset is unsupported.
     */
    public HttpEntity buildEntity(RequestParams requestParams) {
        HttpEntity entity = null;
        if (requestParams.hasFiles()) {
            entity = requestParams.getEntity();
        } else {
            List<NameValuePair> list = new ArrayList<NameValuePair>();

            for (String k : requestParams.getParams().keySet()) {
                list.add(new BasicNameValuePair(k, requestParams.getParams().get(k)));
            }

            try {
                entity = new UrlEncodedFormEntity(list, charset);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return entity;
    }

}

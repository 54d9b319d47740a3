/*
 * Keeps one shared AsyncHttpClient for the service API. init sets a 7000 ms timeout and a user
 * agent built from the package name. get and post turn a relative path into a full URL under
 * API_URL before passing it to that client. init should run before any request that relies on
 * these settings, because the static client is created with library defaults.
 */
package com.pribera.app.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * 版权云接口的 http 客户端
 */
public class ApiHttpClient {

    /** 版权云服务地址 */
    public static final String API_URL = "http://127.0.0.1:8090/";

    /** 每个请求带上发出时设置的响应超时，之后改回的超时不影响已发出的请求 */
    private static AsyncHttpClient client = new AsyncHttpClient() {
        @Override
        protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                                            String contentType, ResponseHandlerInterface responseHandler, Context context) {
            HttpConnectionParams.setSoTimeout(uriRequest.getParams(), getResponseTimeout());
            return super.sendRequest(client, httpContext, uriRequest, contentType, responseHandler, context);
        }
    };

    public static void init(Context context) {
        client.setTimeout(7000);
        client.setUserAgent("CopyrightCloud/Android " + context.getPackageName());
    }

    public static AsyncHttpClient getHttpClient() {
        return client;
    }

    /**
     * Absolute http or https URLs pass through unchanged. Otherwise one leading slash is dropped
     * so the path joins API_URL's trailing slash, e.g. "/app/x" and "app/x" both give API_URL +
     * "app/x". A null partUrl throws NullPointerException here.
     */
    public static String getAbsoluteApiUrl(String partUrl) {
        if (partUrl.startsWith("http:") || partUrl.startsWith("https:")) {
            return partUrl;
        }
        return API_URL + (partUrl.startsWith("/") ? partUrl.substring(1) : partUrl);
    }

    public static void get(String partUrl, RequestParams params, AsyncHttpResponseHandler handler) {
        client.get(getAbsoluteApiUrl(partUrl), params, handler);
    }

    public static void post(String partUrl, RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(getAbsoluteApiUrl(partUrl), params, handler);
    }
}

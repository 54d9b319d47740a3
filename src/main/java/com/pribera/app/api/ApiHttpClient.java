package com.pribera.app.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 版权云接口的 http 客户端
 */
public class ApiHttpClient {

    /** 版权云服务地址 */
    public static final String API_URL = "http://127.0.0.1:8090/";

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void init(Context context) {
        client.setTimeout(7000);
        client.setUserAgent("CopyrightCloud/Android " + context.getPackageName());
    }

    public static AsyncHttpClient getHttpClient() {
        return client;
    }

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

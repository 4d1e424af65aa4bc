/*
 * Sends GET and POST requests through one of two shared static loopj clients. Each call picks its
 * client by whether the calling thread has a Looper. Each public method first calls getClient,
 * which resets the timeout and user-agent on both clients. It then passes either a server-relative
 * URL that getAbsoluteUrl prefixes with the server_url resource, or a base URL and path supplied
 * by the caller.
 */
package com.dalnovan.app.network;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.dalnovan.app.R;
import com.dalnovan.app.util.UniqueKeyUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

public class AndroidAsyncHttp {

    /**
     * Timeout for the connections.
     */
    private final static int TIMEOUT = 60 * 1000;

    /**
     * Shared by every caller and returned when the calling thread has a Looper, so callbacks are
     * delivered through that thread's message loop.
     */
    private static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
    /**
     * Returned on threads without a Looper, such as worker threads, where it runs the request on
     * the calling thread before returning.
     */
    private static SyncHttpClient syncHttpClient = new SyncHttpClient();

    public static void get(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getClient(context).get(getAbsoluteUrl(context, url), params, responseHandler);
    }
    /**
     * requestTimeout is in milliseconds, like TIMEOUT, and is applied to both shared clients
     * before this request starts.
     */
    public static void get(Context context, String url, int requestTimeout, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getClient(context, requestTimeout).get(getAbsoluteUrl(context, url), params, responseHandler);
    }

    public static void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getClient(context).post(getAbsoluteUrl(context, url), params, responseHandler);
    }

    public static void post(Context context, String url, int requestTimeout, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getClient(context, requestTimeout).post(getAbsoluteUrl(context, url), params, responseHandler);
    }

    /**
     * Bypasses the server_url resource: the request goes to baseUrl followed directly by url, with
     * no separator added.
     */
    public static void post(Context context, String baseUrl, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getClient(context).post(baseUrl + url, params, responseHandler);
    }
    public static void post(Context context, String baseUrl, String url, int requestTimeout, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getClient(context,requestTimeout).post(baseUrl + url, params, responseHandler);
    }

    /**
     * Plain string concatenation, so relativeUrl must supply a leading slash if the resource value
     * has no trailing one.
     */
    private static String getAbsoluteUrl(Context context, String relativeUrl) {
        return context.getString(R.string.server_url) + relativeUrl;
    }

    /**
     * Both clients are configured even though only one is returned, so whichever client a later
     * call picks already has the current timeout and user-agent. The user-agent is rebuilt on
     * every call from the manufacturer, OS release, model, the key from UniqueKeyUtil and the
     * screen density.
     */
    private static AsyncHttpClient getClient(Context context) {

        // Setting Time Out
        syncHttpClient.setTimeout(TIMEOUT);
        // Setting user-agent for sync http client.
        syncHttpClient.setUserAgent("Joispot/11.3.5 (" + Build.MANUFACTURER + ";Android " + Build.VERSION.RELEASE + ";" + Build.MODEL + ";" + UniqueKeyUtil.getUniqueKey(context)+";Scale/"+context.getResources().getDisplayMetrics().density+")");
        // Setting Time Out for asyncHttpClient
        asyncHttpClient.setTimeout(TIMEOUT);
        // Setting user-agent for async http client
        asyncHttpClient.setUserAgent("Joispot/11.3.5 (" + Build.MANUFACTURER + ";Android " + Build.VERSION.RELEASE + ";" + Build.MODEL + ";" + UniqueKeyUtil.getUniqueKey(context)+";Scale/"+context.getResources().getDisplayMetrics().density+")");
        // Returns Sync Client if the current thread has no Looper
        // Else it returns Async HTTP Client
        return Looper.myLooper() == null ? syncHttpClient : asyncHttpClient;
    }
    /**
     * Same as getClient(Context), but applies the caller's timeout in milliseconds instead of
     * TIMEOUT.
     */
    private static AsyncHttpClient getClient(Context context, int timeout) {

        // Setting Time Out
        syncHttpClient.setTimeout(timeout);
        // Setting user-agent for sync http client.
        syncHttpClient.setUserAgent("Joispot/11.3.5 (" + Build.MANUFACTURER + ";Android " + Build.VERSION.RELEASE + ";" + Build.MODEL + ";" + UniqueKeyUtil.getUniqueKey(context)+";Scale/"+context.getResources().getDisplayMetrics().density+")");
        // Setting Time Out for asyncHttpClient
        asyncHttpClient.setTimeout(timeout);
        // Setting user-agent for async http client
        asyncHttpClient.setUserAgent("Joispot/11.3.5 (" + Build.MANUFACTURER + ";Android " + Build.VERSION.RELEASE + ";" + Build.MODEL + ";" + UniqueKeyUtil.getUniqueKey(context)+";Scale/"+context.getResources().getDisplayMetrics().density+")");
        // Returns Sync Client if the current thread has no Looper
        // Else it returns Async HTTP Client
        return Looper.myLooper() == null ? syncHttpClient : asyncHttpClient;
    }
}

/*
 * Thin wrapper over one OkHttpClient that sends requests asynchronously. enqueue builds a request
 * whose URL carries urlQuery as appended query pairs and whose body, when params yields one, makes
 * it a POST. The request is tagged with cancelTag, and with autoCancel set any queued or running
 * call with the same tag is cancelled first.
 */
package com.solrodor.push.core.http;

import android.content.Context;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HttpClient {

    private OkHttpClient client;

    public HttpClient(Context context, OkHttpClient.Builder builder, boolean debug) {
        this(context, builder, debug, 600L);
    }

    /**
     * A null builder gives a default OkHttpClient.
     */
    public HttpClient(Context context, OkHttpClient.Builder builder, boolean debug, long max){
        this.client = null == builder ? new OkHttpClient.Builder().build() : builder.build();
    }

    private Call buildAndEnqueue(
            String url,
            RequestParams urlQuery,
            RequestParams params,
            Callback responseCallback,
            String cancelTag,
            boolean autoCancel,
            CacheControl cacheControl
    ){
        //是否要关闭掉历史请求
        if (autoCancel) {
            // Cancelling before the new call is created means only earlier calls with this tag are
            // affected.
            this.cancelByTag(cancelTag);
        }
        Request.Builder requestBuilder = new Request.Builder();

        requestBuilder.url(UrlUtils.buildUrlWithParams(url, urlQuery));

        //如果有参数
        if (params != null) {
            //有实体则依实体生成，否则走默认全部表单
            RequestBody body = params.toRequestBody();
            // Without a body the request stays a GET.
            if (null != body) {
                requestBuilder.post(body);
            }
        }
        // A null cacheControl keeps OkHttp's default caching.
        Request request = (cacheControl == null
                ? requestBuilder.tag(cancelTag)
                : requestBuilder.tag(cancelTag).cacheControl(cacheControl))
                .build();

        Call call = this.client.newCall(request);
        call.enqueue(responseCallback);
        return call;
    }


    /**
     * 根据tag取消队列中的请求
     */
    private void cancelByTag(String tag) {

        // A null tag cancels nothing.
        if (tag == null) {
            return;
        }

        // Both the waiting queue and the in-flight calls are scanned, since a matching call may be
        // in either.
        for (Call call : this.client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }

        for (Call call : this.client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }


    /**
     * Always passes a null CacheControl.
     */
    public Call enqueue(String url, RequestParams urlQuery, RequestParams body, Callback responseCallback, String cancelTag, boolean autoCancel){
        return this.buildAndEnqueue(url, urlQuery, body, responseCallback, cancelTag, autoCancel, null);
    }

}

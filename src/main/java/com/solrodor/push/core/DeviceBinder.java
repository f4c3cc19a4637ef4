/*
 * Registers this device's push token with the push server and remembers whether that worked.
 * getInstance builds one process-wide binder whose constructor reads the app id, key and server
 * URL from manifest metadata. bindDevice stores the sdk name and token, builds a signed form and
 * posts it asynchronously to the devicebind path. The callback sets bound only when the server
 * answers code 0, and rebindIfNeeded replays the last stored sdk and token while bound is still
 * false.
 */
package com.solrodor.push.core;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.android.common.security.MD5Util;
import com.baidu.android.common.util.CommonParam;
import com.solrodor.push.core.http.HttpClient;
import com.solrodor.push.core.http.RequestParams;
import com.solrodor.push.core.http.UrlUtils;
import com.solrodor.push.core.net.callback.JsonCallback;
import com.solrodor.push.core.modle.BaseModel;
import com.solrodor.push.core.util.MetaDataReader;
import com.solrodor.push.core.util.PushLogger;

import java.io.IOException;

import okhttp3.Call;

public class DeviceBinder {

    private static DeviceBinder instance;

    private Context context;

    private HttpClient httpClient;

    /**
     * Last sdk name and token handed to bindDevice, kept so rebindIfNeeded can resend them.
     */
    private String token;

    private String sdk;

    private int appId;
    private String appKey;

    private String url;

    /**
     * Set only by the network callback on code 0 and never cleared in this class.
     */
    private boolean bound;

    /**
     * Only the context of the first call is used; later contexts are ignored.
     */
    public static DeviceBinder getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceBinder(context);
        }
        return instance;
    }

    private DeviceBinder(Context context) {
        // Keeps the application context so the singleton does not hold a shorter-lived one.
        this.context = context.getApplicationContext();

        if (httpClient == null) {
            httpClient = new HttpClient(this.context, null, true);
        }

        appId = MetaDataReader.readInt(this.context, "SF_PUSH_ACCESS_ID");
        appKey = MetaDataReader.readString(this.context, "SF_PUSH_ACCESS_KEY");
        url = MetaDataReader.readString(this.context, "SF_PUSH_URL");
    }

    /**
     * Builds the bind form plus a sign field: the MD5 of the fields joined as key=value with # in
     * alphabetical key order (appid, cuid, devicetype, sdk, status, token) and the app key
     * appended as k=. For appId 7 the signed text begins appid=7#cuid=, and the server must join
     * the fields in this same order for the signature to match.
     */
    private RequestParams buildBindParams(String sdkName, String token) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("appid", appId + "");
        requestParams.put("cuid", CommonParam.getCUID(context));
        requestParams.put("devicetype", String.valueOf(2));
        requestParams.put("status", String.valueOf(1));
        requestParams.put("sdk", sdkName);
        requestParams.put("token", token);

        StringBuilder builder = new StringBuilder();
        builder.append("appid=" + appId);
        builder.append("#");
        builder.append("cuid=" + CommonParam.getCUID(context));
        builder.append("#");
        builder.append("devicetype=" + String.valueOf(2));
        builder.append("#");
        builder.append("sdk=" + sdkName);
        builder.append("#");
        builder.append("status=" + String.valueOf(1));
        builder.append("#");
        builder.append("token=" + token);
        builder.append("#");
        builder.append("k=" + appKey);

        String sign = MD5Util.toMd5(builder.toString().getBytes(), false);

        PushLogger.error("md5 --> " + sign);


        requestParams.put("sign", sign);

        return requestParams;
    }


    /**
     * Does nothing once a bind has succeeded, or before a bindDevice call has stored both sdk and
     * token.
     */
    public void rebindIfNeeded() {
        if (!bound) {
            if (!TextUtils.isEmpty(sdk) && !TextUtils.isEmpty(token)) {
                bindDevice(sdk, token);
            }
        }
    }

    /**
     * Stores the arguments first so a failed or pending request can be retried by rebindIfNeeded.
     * The request goes out tagged bindDevice with autoCancel true, so a newer bind cancels any
     * earlier one still queued or running.
     */
    public void bindDevice(String sdkName, final String token) {
        this.sdk = sdkName;
        this.token = token;
        if (httpClient == null) {
            httpClient = new HttpClient(context, null, true);
        }

        PushLogger.error("token --> " + token);

        RequestParams requestParams = buildBindParams(sdkName, token);

        // joinUrl falls back to a built-in base URL when the SF_PUSH_URL metadata is missing or
        // empty.
        String binddeviceurl = UrlUtils.joinUrl(url, "/devicebind?");

        PushLogger.error("binddeviceurl ---> " + binddeviceurl);

        this.httpClient
            .enqueue(binddeviceurl, null, requestParams, new JsonCallback<BaseModel>() {

                @Override public void onCanceled(Call call) {

                }

                // Errors and cancellation leave bound false, which is what lets rebindIfNeeded try
                // again.
                @Override public void onError(Call call, IOException e) {

                }

                @Override public void onResult(int code, String message, BaseModel response) {
                    if (code == 0) {
                        bound = true;
                    }
                }
            }, "bindDevice", true);

    }
}

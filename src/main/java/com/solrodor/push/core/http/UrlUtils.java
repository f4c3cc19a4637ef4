/*
 * String helpers for push server URLs: appending encoded query pairs, joining a base URL with a
 * path, and turning an http or https base into a ws or wss WebSocket URL. The two joining helpers
 * fall back to a built-in base URL when the given one is null or empty.
 */
package com.solrodor.push.core.http;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UrlUtils {

    /**
     * Every pair, including the first, is prefixed with &, so with base /devicebind? and the pair
     * k, "v b" the result is /devicebind?&k=v+b.
     */
    public static String buildUrlWithParams(String urlText, RequestParams requestParams) {
        StringBuilder builder = new StringBuilder();
        builder.append(urlText);
        if (requestParams != null) {
            HashMap<String, String> params = requestParams.getParams();
            if (params != null && params.size() > 0) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    try {
                        builder.append("&");
                        builder.append(URLEncoder.encode(key, "UTF-8"));
                        builder.append("=");
                        builder.append(URLEncoder.encode(value, "UTF-8"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return builder.toString();
    }

    /**
     * Plain concatenation with no slash handling, so a base ending in / and a path starting with /
     * give a double slash.
     */
    public static String joinUrl(String baseUrl, String requestPath) {
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = "https://push.example";
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(baseUrl);
        buffer.append(requestPath);
        return buffer.toString();
    }

    public static String toWebSocketUrl(String baseUrl, String pushUrl) {
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = "https://push.example";
        }
        StringBuilder builder = new StringBuilder();
        // A base with any other scheme is appended unchanged.
        if (baseUrl.startsWith("https://")) {
            baseUrl = baseUrl.replace("https://", "wss://");
        } else if (baseUrl.startsWith("http://")) {
            baseUrl = baseUrl.replace("http://", "ws://");
        }
        builder.append(baseUrl).append(pushUrl);
        return builder.toString();
    }

}

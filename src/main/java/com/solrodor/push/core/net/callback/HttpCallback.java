/*
 * Moves OkHttp results onto the Android main thread and sorts them into three hooks: failures go
 * to onCanceled or onError, and responses go to onSuccess or onError by status code.
 */
package com.solrodor.push.core.net.callback;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public abstract class HttpCallback implements Callback {
    private Handler handler;

    public HttpCallback() {
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onFailure(final Call call, final IOException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // OkHttp also reports cancellation through onFailure, so isCanceled separates it
                // from real errors.
                if (call.isCanceled()) {
                    onCanceled(call);
                } else {
                    onError(call, e);
                }
            }
        });
    }

    @Override
    public void onResponse(final Call call, final Response response) throws IOException {
        // The body is read here on the OkHttp thread because string() does blocking I/O and
        // consumes the body; only the text is posted to the main thread.
        final String body = response.body().string();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only exactly 200 succeeds; a 201 or 204 also goes to onError.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    onSuccess(call, response, body);
                } else {
                    IOException e = new IOException("Unexpected code from onResponse" + response);
                    onError(call, e);
                }
            }
        });
    }

    public abstract void onCanceled(Call call);

    public abstract void onError(Call call, IOException e);

    public abstract void onSuccess(Call call, Response response, String body);
}

/*
 * Downloads one URL into a file on a background thread and reports progress and the outcome to a
 * listener. execute runs download off the main thread. download returns any failure as an
 * Exception, or null on success, instead of throwing it, and AsyncTask hands that value to
 * onPostExecute on the main thread. Progress values published while streaming reach the listener
 * through onProgressUpdate. Each request shares cookies with the app-wide PersistentCookieStore
 * through a custom cookie jar.
 */
package com.solrodor.knight.services;

import android.os.AsyncTask;

import com.solrodor.knight.managers.PersistentCookieStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

/**
 * Asynchronous download task implementation
 */
public class DownloadTask extends AsyncTask<Void, Integer, Exception> {


    private String url;
    private Map<String, String> headers;

    private File file;
    private DownloadListener listener;

    /**
     * The listener may be null, in which case progress and results are simply dropped.
     */
    public DownloadTask(String url, File file, Map<String, String> headers, DownloadListener listener) {
        this.url = url;
        this.headers = headers;
        this.file = file;
        this.listener = listener;
    }

    /*********************************************************************************
     ASYNCHRONOUS TASK
     **********************************************************************************/
    @Override
    protected Exception doInBackground(Void... params) {
        return download(params);
    }

    @Override
    protected void onPreExecute() {

    }

    protected Exception download(Void... params) {
        System.out.println("inbackground" + Thread.currentThread().getId());
        okhttp3.Response response = null;
        String url = this.url;
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        // Each download builds its own client with 15-second connect, read and write timeouts.
        OkHttpClient client = builder.connectTimeout(15 * 1000, TimeUnit.MILLISECONDS).readTimeout(15 * 1000, TimeUnit.MILLISECONDS)
                .writeTimeout(15 * 1000, TimeUnit.MILLISECONDS).cookieJar(new CookieJar() {
                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        // Every stored cookie is sent, whatever the request URL.
                        return PersistentCookieStore.getInstance().getAll();
                    }

                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        if (!cookies.isEmpty()) {
                            for (Cookie cookie : cookies) {
                                PersistentCookieStore.getInstance().add(cookie);
                            }
                        }
                    }
                }).build();
        Request request = new Request.Builder().url(url).addHeader("Content-Type", "application/octet-stream").build();
        try {
            response = client.newCall(request).execute();
            // A non-2xx status closes the response and returns an IOException naming the code, for
            // example "Unexpected response code 404".
            if (!response.isSuccessful()) {
                response.close();
                return new IOException("Unexpected response code " + response.code());
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                return new NullPointerException();
            }
            InputStream inputStream = null;
            FileOutputStream fos = null;
            try {
                // contentLength is -1 when the server sends no length, which turns off the
                // progress reports below.
                int totalSize = (int) responseBody.contentLength();
                long downloaded = 0;
                byte[] data = new byte[1024 * 10];

                inputStream = responseBody.byteStream();
                // false opens the file for overwriting, so any earlier partial download is
                // discarded.
                fos = new FileOutputStream(this.file, false);

                int bytesRead = 0;
                while ((bytesRead = inputStream.read(data)) != -1) {
                    fos.write(data, 0, bytesRead);

                    downloaded += bytesRead;
                    if (totalSize > 0) {
                        // Gives the percentage of bytes written so far; for example, 5120 of 20480
                        // bytes gives 25.
                        publishProgress((int) ((downloaded * 1.0f / totalSize) * 100));
                    }
                }
                fos.close();

            } catch (Exception e) {
                // Stream and file errors become the task result. The finally block still closes
                // both streams and ignores any failure to close them.
                return e;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignore) {}
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignore) {}
                }
            }

        } catch (IOException e) {
            // Failures of the call itself, such as timeouts or unreachable hosts, are returned
            // from here.
            e.printStackTrace();
            return e;
        }
        // Null signals success to notifyResult.
        return null;
    }

    protected void reportProgress(Integer... progresses) {
        // Only the first value is used, and publishProgress above sends exactly one.
        int mProgress = progresses[0];
        if (listener != null) {
            listener.onProgress(mProgress);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        reportProgress(progress);
    }

    @Override
    protected void onPostExecute(Exception mException) {
        notifyResult(mException);
    }

    protected void notifyResult(Exception mException) {
        if (listener != null) {
            // Success also requires a non-empty file on disk. So onError can receive null when no
            // exception was returned but the file is missing or empty.
            if (file != null && file.exists() && file.length() > 0 && mException == null) {
                listener.onSuccess();
            } else {
                listener.onError(mException);
            }
        }
    }

    /**
     * Every callback of this listener is invoked on the main thread.
     */
    public interface DownloadListener {
        void onSuccess();
        void onProgress(int progress);
        void onError(Exception e);
    }
}

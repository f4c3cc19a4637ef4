/*
 * Keeps one push connection per process. The first getInstance reads the app id, access key and
 * server URL from manifest metadata, and connect builds a signed query URL and opens a
 * PushWebSocket. As the socket's listener, it completes queued PushCallbacks when the socket opens
 * or closes, reconnects on close code -1 and hands message bodies to the silent broadcast.
 */
package com.solrodor.push.core.socket;

import android.content.Context;
import android.util.Log;

import com.baidu.android.common.security.MD5Util;
import com.baidu.android.common.util.CommonParam;
import com.solrodor.push.core.PushCallback;
import com.solrodor.push.core.PushContext;
import com.solrodor.push.core.PushException;
import com.solrodor.push.core.message.MessageBroadcaster;
import com.solrodor.push.core.modle.SFMessage;
import com.solrodor.push.core.http.UrlUtils;
import com.solrodor.push.core.util.MetaDataReader;
import com.solrodor.push.core.util.PushLogger;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.java_websocket.WebSocket;

public class WebSocketManager implements PushWebSocket.Listener {

    private static WebSocketManager instance;
    private PushWebSocket socket;
    private String url;
    private String appId;
    private String accessKey;
    private List<PushCallback> pendingCallbacks = new LinkedList<>();

    /**
     * Runs once; later getInstance calls ignore their context.
     */
    private WebSocketManager(Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        Object object = MetaDataReader.getMetaData(context, "SF_PUSH_ACCESS_ID");
        appId = stringBuilder.append("" + object).toString();
        accessKey = MetaDataReader.getMetaString(context, "SF_PUSH_ACCESS_KEY");
        Log.e("pushshanGhostConnect", appId + "......");
        url = MetaDataReader.getMetaString(context, "SF_PUSH_URL");
    }

    public static synchronized WebSocketManager getInstance(Context context) {
        if (instance == null) {
            instance = new WebSocketManager(context);
        }
        return instance;
    }

    /**
     * Joins the entries as &key=value in HashMap order and strips the first '&', so at least one
     * entry is needed. Values are appended as given, which is why cuid is encoded beforehand; e.g.
     * {appid=7, status=1} may yield status=1&appid=7.
     */
    private String buildQuery(Map<String, String> params) {
        String queryString = "";
        if (params != null) {
            for (String paramKey : params.keySet()) {
                queryString += "&" + paramKey + "=" + params.get(paramKey);
            }
        }
        return queryString.substring(1);
    }

    private synchronized void openSocket(final String websocketUrl) {
        if (socket != null) {
            // Stops the old socket's retries and timer before replacing it; the old connection is
            // not closed here.
            socket.shutdown();
        }
        PushLogger.error("create websocket !");
        Map<String, String> params = new HashMap<>();
        params.put("appid", appId);
        params.put("devicetype", "2");
        params.put("status", "1");
        try {
            // Only the query copy of cuid is URL-encoded; the signed string below uses the raw
            // value.
            final String cuid = URLEncoder.encode(CommonParam.getCUID(PushContext.appContext), "UTF-8");
            PushLogger.error("cuid ---> " + cuid);
            params.put("cuid", cuid);

            // sign = md5 of the parameters followed by the access key
            StringBuilder builder = new StringBuilder();
            builder.append("appid=");
            builder.append(appId);
            builder.append("#cuid=");
            builder.append(CommonParam.getCUID(PushContext.appContext));
            builder.append("#devicetype=");
            builder.append("2");
            builder.append("#status=");
            builder.append("1");
            builder.append("#k=");
            builder.append(accessKey);
            PushLogger.error("builder --> " + builder.substring(0, builder.lastIndexOf("#k=")));
            String md5String = MD5Util.toMd5(builder.toString().getBytes(), false);
            params.put("sign", md5String);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String webSocketUrl = buildQuery(params);
        webSocketUrl = websocketUrl + webSocketUrl;
        PushLogger.error(webSocketUrl);
        socket = new PushWebSocket(URI.create(webSocketUrl), this, null);
        socket.connect();
    }

    public void connect() {
        connect(null);
    }

    public void close(int code, String reason) {
        // Only a connecting or open socket is closed, and the reference is kept, so a later
        // connect sees CLOSING or CLOSED and replaces it. A socket that is still NOT_YET_CONNECTED
        // is left untouched.
        if (socket != null && (socket.isConnecting() || socket.isOpen())) {
            try {
                socket.close(code, reason);
                socket.shutdown();
            } catch (Exception e) {
                // ignore failures while closing
            }
        } else if (socket != null && socket.isClosed()) {
            // An already closed socket is shut down and dropped, so isConnected reports false and
            // connect builds a fresh one.
            socket.shutdown();
            socket = null;
        }
    }

    public void connect(PushCallback callback) {
        PushLogger.error("websocket --> " + socket);
        if (socket != null) {
            PushLogger.error(socket.getReadyState().name());
        }
        // A socket that is unstarted, connecting or open is left in place, and the callback is
        // then not queued.
        if (
                socket != null
                        && (WebSocket.READYSTATE.NOT_YET_CONNECTED == socket.getReadyState()
                        || WebSocket.READYSTATE.CONNECTING == socket.getReadyState()
                        || WebSocket.READYSTATE.OPEN == socket.getReadyState())) {
            return;
        }
        if (socket != null) {
            socket.shutdown();
        }
        openSocket(UrlUtils.toWebSocketUrl(url, "/sub?"));
        if (callback != null) {
            // Queued only after the socket is started; the next onClosed call completes it.
            pendingCallbacks.add(callback);
        }
    }

    @Override
    public void onClosed(final PushException e) {
        if (PushContext.mainHandler != null) {
            // Callbacks run on the main handler; if no handler is set, they stay queued.
            PushContext.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (pendingCallbacks != null && pendingCallbacks.size() > 0) {
                        for (Iterator<PushCallback> it = pendingCallbacks.iterator(); it.hasNext(); ) {
                            PushCallback pendingCallback = it.next();
                            if (pendingCallback != null) {
                                pendingCallback.onResult(null, e);
                            }
                            // Each callback is removed once called, so it gets one result: a null
                            // error after open, or the close exception.
                            it.remove();
                        }
                    }
                }
            });
        }
        // Code -1 triggers a fresh connect; other close codes do not.
        if (e != null && e.getCode() == -1) {
            connect();
        }
    }

    @Override
    public void onMessage(SFMessage message, String body) {
        if (body != null) {
            // Any non-null body, even an empty one, is handed to the broadcaster.
            MessageBroadcaster.getInstance(PushContext.appContext).broadcastSilentMessage(body);
        }
    }

    @Override
    public void onBinary(ByteBuffer data) {

    }

    @Override
    public void setReconnecting(boolean reconnecting) {

    }

    @Override
    public void onOpened() {

    }

    @Override
    public void onDisconnected() {

    }

    public boolean isConnected(){
        return socket != null && socket.isOpen();
    }

    public void disconnect(){
        // 1000 is the WebSocket normal-closure code.
        close(1000, "");
    }

    public void destroy() {
        PushLogger.debug("destroy --->");
        // Only disconnects; the singleton instance and its metadata remain for later connects.
        disconnect();
    }
}

/*
 * Wraps a java-websocket client for the push channel: it prepares the transport socket (TLS with
 * session caching, tickets and SNI for wss URIs), pings through an IdleTimer and turns socket
 * events into Listener calls. Each pong refreshes the timer, and more than 120 seconds without one
 * closes the connection, after which onClose stops the timer and reports the close. reconnect
 * retries every 10 seconds through the shared main handler until a connect attempt starts or the
 * client is already live, and shutdown cancels both the retries and the pings.
 */
package com.solrodor.push.core.socket;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.solrodor.push.core.PushContext;
import com.solrodor.push.core.PushException;
import com.solrodor.push.core.modle.SFMessage;
import com.solrodor.util.NetworkUtils;
import com.solrodor.push.core.util.PushLogger;

import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.SocketFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.FramedataImpl1;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class PushWebSocket extends WebSocketClient {

    /**
     * Receives all socket events; every call is guarded, so a null listener simply drops them.
     */
    private Listener listener;

    private IdleTimer heartbeat;

    private final long connectTimeoutMs = 10000;

    /**
     * Set by shutdown; reconnect checks it only when no network is available.
     */
    AtomicBoolean manuallyClosed;

    public PushWebSocket(URI serverUri, Listener listener, Map<String, String> headers) {
        super(serverUri, new Draft_6455(), headers, 0);
        this.listener = listener;
        initHeartbeat();
        this.manuallyClosed = new AtomicBoolean(false);
        setupSocket();
    }

    private boolean isJsonMessage(String message) {
        JsonParser parser = new JsonParser();

        try {
            parser.parse(message);
        } catch (JsonParseException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    private void initHeartbeat() {

        this.heartbeat = new IdleTimer() {
            @Override
            public void onTimeout() {
                // Runs after more than 120 seconds without a pong; closeConnection with code 3000
                // goes through the close path, so onClose then stops the timer.
                closeConnection(3000, "No response for ping");
            }

            @Override
            public void onPing() {
                sendPing();
            }
        };

    }

    private SSLSessionCache sslCache;

    private void setupSocket() {
        try {
            String wsUrlStr = getURI().toString();
            if (!TextUtils.isEmpty(wsUrlStr)) {
                // Prefix match on the URI text; any other scheme gets a plain unconnected socket
                // from the default factory.
                if (wsUrlStr.startsWith("wss")) {
                    if (sslCache == null) {
                        sslCache = new SSLSessionCache(PushContext.appContext);
                    }
                    // 5000 ms is the handshake timeout given to the factory, and the session cache
                    // lets later connects resume TLS sessions.
                    SSLCertificateSocketFactory sf = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(5000, sslCache);
                    Socket socket = sf.createSocket();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        sf.setUseSessionTickets(socket, true);
                    }
                    // SNIHostName and setServerNames exist only from API 24, so older devices
                    // connect without the server name being set here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (socket instanceof SSLSocket) {
                            // If the host is rejected or the parameters cannot be set, only SNI is
                            // skipped and the socket is still installed.
                            try {
                                SNIHostName sniHostName = new SNIHostName(getURI().getHost());
                                List<SNIServerName> serverNames = new ArrayList<>(1);
                                serverNames.add(sniHostName);
                                SSLParameters params = ((SSLSocket) socket).getSSLParameters();
                                // 设置SNI
                                params.setServerNames(serverNames);
                                // 设置SSLParameters
                                ((SSLSocket) socket).setSSLParameters(params);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    setSocket(socket);
                } else {
                    setSocket(SocketFactory.getDefault().createSocket());
                }
            }
        } catch (Exception e) {
            // Failures are only printed, and setSocket is then not called here.
            e.printStackTrace();
        }

    }

    public void sendPing() {
        PushLogger.error(" ping data --> ");
        FramedataImpl1 pingFrame = FramedataImpl1.get(Framedata.Opcode.PING);
        pingFrame.setFin(true);
        sendFrame(pingFrame);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        PushLogger.error("onClose code ---> " + code + "  reason ---> " + reason);
        // The timer is stopped first so that no more pings or timeouts fire on a closed
        // connection.
        if (heartbeat != null) {
            heartbeat.stop();
        }

        // The close code and reason reach the listener inside a PushException; the manager
        // reconnects when the code is -1.
        if (listener != null)
            listener.onClosed(new PushException(code, reason));

        if (listener != null)
            listener.onDisconnected();
    }

    @Override
    public void onError(Exception ex) {

    }

    @Override
    public void onMessage(String message) {
        PushLogger.error("onMessage ---> " + message + "  isGson --> " + isJsonMessage(message));

        String body = null;
        try {
            JSONObject messageJson = new JSONObject(message);
            // optString returns an empty string for a missing msg_body, so a parsed object always
            // forwards a body, possibly empty; text that is not a JSON object is dropped after the
            // error is printed.
            body = messageJson.optString("msg_body");
            messageJson.optString("msg_id");
            if (listener != null && body != null) {
                listener.onMessage(null, body);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        if (listener != null) listener.onBinary(bytes);
    }

    @Override
    public void onWebsocketPong(WebSocket conn, Framedata pongFrame) {
        PushLogger.error("onWebsocketPong  ---> ");
        if (heartbeat != null) {
            // Every pong resets the idle clock, so only unanswered pings lead to a timeout.
            heartbeat.touch();
        }
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        PushLogger.error(handshakedata != null ? "onOpen ---> " + handshakedata.getHttpStatusMessage() : "onOpen ---> ");
        if (heartbeat != null) {
            heartbeat.start();
        }

        if (listener != null) {
            listener.onOpened();
            // Reporting onClosed with a null error on open lets the manager complete its pending
            // callbacks without an error.
            listener.onClosed(null);
            listener.setReconnecting(false);
        }
    }

    public interface Listener {
        void onClosed(PushException error);

        void onMessage(SFMessage message, String extras);

        void onBinary(ByteBuffer data);

        void setReconnecting(boolean reconnecting);

        void onOpened();

        void onDisconnected();
    }

    /**
     * One shared Runnable instance, so removeCallbacks in cancelReconnect can find it and drop it.
     */
    private final Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            reconnect();
        }
    };

    protected void scheduleReconnect() {
        // Retries after connectTimeoutMs (10 s); without the shared main handler, nothing is
        // scheduled.
        if (PushContext.mainHandler != null)
            PushContext.mainHandler.postDelayed(reconnectTask, connectTimeoutMs);
    }

    protected void cancelReconnect() {
        if (PushContext.mainHandler != null)
            PushContext.mainHandler.removeCallbacks(reconnectTask);
    }

    /**
     * Stops retries and pings but does not close the connection itself; callers close it
     * separately.
     */
    protected void shutdown() {
        manuallyClosed.set(true);
        cancelReconnect();
        heartbeat.stop();
    }

    public synchronized void reconnect() {
        PushLogger.error("---> " + PushContext.appContext);
        PushLogger.error(getReadyState().name());
        // Does nothing while connecting or open, so a queued retry that finds a live connection
        // ends the retry chain.
        if (!isConnecting() && !isOpen()) {
            if (NetworkUtils.isNetworkAvailable(PushContext.appContext)) {
                try {
                    // Returning here ends the retry chain; the outcome arrives later through
                    // onOpen or onClose.
                    connect();
                    return;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    try {
                        // A used client cannot call connect() again; the base reconnect() resets
                        // it first and then connects.
                        super.reconnect();
                        return;
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                // With no network, a manual shutdown ends the retries; otherwise the check repeats
                // in 10 seconds. Connect failures above always reschedule, whatever the flag.
                if (manuallyClosed.get()) return;
            }
            scheduleReconnect();
        }
    }

}

// Stand-in for the app's servers (rider API, sign-in, push, picture upload, web pages): the real ones cannot be had.
// One TLS MockWebServer on 127.0.0.1:443 serves every host (stubs/server/hosts maps them here) by Host header and path.
package com.solrodor.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class StandInServer extends Dispatcher {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** push app id and key as the manifest's SF_PUSH_ACCESS_ID / SF_PUSH_ACCESS_KEY */
    public static final String PUSH_APPID = "10001";
    public static final String PUSH_KEY = "knightpushkey";
    private static final String HOLDER = "standin.server.instance";
    private static StandInServer instance;

    private final MockWebServer web = new MockWebServer();
    private final List<WebSocket> sockets = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> binds = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Map<String, String>> lastFields = new ConcurrentHashMap<>();
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    public final PassState pass = new PassState(this);
    public final RiderState rider = new RiderState(this);

    private StandInServer() {}

    /** Starts the one server of this JVM on 127.0.0.1:443 (or -Dstandin.address) (again in a new Robolectric sandbox: the old one is stopped). */
    public static synchronized StandInServer start() {
        if (instance != null) return instance;
        Object old = System.getProperties().get(HOLDER);
        if (old != null) {
            try {
                old.getClass().getMethod("stop").invoke(old);
            } catch (Exception ignored) {
            }
        }
        StandInServer s = new StandInServer();
        try {
            char[] pw = "standin".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/tls/server.p12"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            s.web.useHttps(ctx.getSocketFactory(), false);
            s.web.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
            s.web.setDispatcher(s);
            s.web.start(InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1")), 443);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server cannot start", e);
        }
        System.getProperties().put(HOLDER, s);
        instance = s;
        return s;
    }

    /** Stops the server (tests need not call it). */
    public void stop() throws java.io.IOException {
        web.shutdown();
        synchronized (StandInServer.class) {
            if (instance == this) instance = null;
        }
    }

    /** Back to the seed data: accounts, sessions, orders, messages; open push sockets are closed. */
    public synchronized void reset() {
        pass.seed();
        rider.seed();
        synchronized (sockets) {
            for (WebSocket ws : sockets) ws.close(1000, "reset");
            sockets.clear();
        }
        binds.clear();
        lastFields.clear();
        pictures.clear();
    }

    // ---- accessors for tests ----
    /** The last form/multipart text fields posted to a path (e.g. "/rider/changeworkstatus"). */
    public Map<String, String> lastFields(String path) { return lastFields.get(path); }
    /** The accepted /devicebind form bodies, oldest first. */
    public List<Map<String, String>> deviceBinds() { synchronized (binds) { return new ArrayList<>(binds); } }
    public int openSockets() { return sockets.size(); }
    public String captcha() { return pass.captcha(); }
    public String smsCode(String phone) { return pass.smsCode(phone); }
    public String url() { return "https://app.example"; }

    /** Sends a push poke (text frame with msg_body) on every open /sub socket. */
    void poke(Map<String, Object> message) {
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("msg_id", String.valueOf(java.time.Instant.now().toEpochMilli()));
        frame.put("msg_body", GSON.toJson(message));
        String text = GSON.toJson(frame);
        synchronized (sockets) {
            for (WebSocket ws : sockets) ws.send(text);
        }
    }

    // ---- HTTP ----
    @Override
    public MockResponse dispatch(RecordedRequest req) {
        String host = req.getHeader("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String full = req.getPath();
        int q = full.indexOf('?');
        String path = q < 0 ? full : full.substring(0, q);
        Map<String, String> f = new LinkedHashMap<>();
        if (q >= 0) parse(full.substring(q + 1), true, f);
        String type = req.getHeader("Content-Type");
        byte[] body = req.getBody().readByteArray();
        try {
            if (type != null && type.startsWith("multipart/")) {
                return upload(req, path, body, f);
            }
            parse(new String(body, StandardCharsets.UTF_8), !host.equals("passport.example"), f);
            lastFields.put(path, f);
            switch (host) {
                case "passport.example": return pass.handle(path, f, req.getHeader("COOKIE"));
                case "push.example":
                    if (path.equals("/sub")) return subscribe(f);
                    if (path.equals("/devicebind")) return bind(f);
                    break;
                case "api.example": case "submit-api.example": case "upload.example":
                    if (path.startsWith("/rider/")) return rider.handle(path.substring(7), f);
                    break;
                default:
                    if (path.startsWith("/pic/") && pictures.containsKey(path)) {
                        return new MockResponse().setHeader("Content-Type", "image/jpeg")
                                .setBody(new okio.Buffer().write(pictures.get(path)));
                    }
                    if (path.startsWith("/captcha")) return pass.image(f.get("token"));
                    if (path.startsWith("/download/")) return download(path);
                    if (req.getMethod().equals("GET")) return page(host, path);
            }
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
        return new MockResponse().setResponseCode(404).setBody("no such path");
    }

    /** The published release's APK at the url the release names; anything else there is not found. */
    private MockResponse download(String path) {
        Map<String, Object> release = rider.release;
        byte[] apk = rider.releaseApk;
        if (release == null || apk == null || !(url() + path).equals(release.get("url"))) {
            return new MockResponse().setResponseCode(404).setBody("no such release");
        }
        return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(new okio.Buffer().write(apk));
    }

    /** An H5 page of the web hosts (announcement pages also mark the announcement read). */
    private MockResponse page(String host, String path) {
        String text = rider.pageText(host, path);
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><head><meta charset=\"utf-8\"></head><body><h3>" + host + path + "</h3><p>" + text + "</p></body></html>");
    }

    static MockResponse json(Object o) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(GSON.toJson(o));
    }

    static void parse(String s, boolean decode, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            String k = e < 0 ? kv : kv.substring(0, e), v = e < 0 ? "" : kv.substring(e + 1);
            if (decode) {
                try {
                    k = URLDecoder.decode(k, "UTF-8");
                    v = URLDecoder.decode(v, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
                }
            }
            if (!k.isEmpty()) into.put(k, v);
        }
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** sign = md5 of the fields (all but sign) in name order as k=v joined by '#', then "#k=<key>". */
    private static boolean signOk(Map<String, String> f) {
        if (!PUSH_APPID.equals(f.get("appid")) || f.get("sign") == null) return false;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(f).entrySet()) {
            if (!e.getKey().equals("sign")) sb.append(e.getKey()).append('=').append(e.getValue()).append('#');
        }
        return f.get("sign").equals(md5(sb.append("k=").append(PUSH_KEY).toString()));
    }

    private MockResponse bind(Map<String, String> f) {
        Map<String, Object> r = new LinkedHashMap<>();
        boolean ok = signOk(f) && !empty(f.get("cuid")) && !empty(f.get("token"));
        r.put("errno", ok ? 0 : 1001);
        r.put("errmsg", ok ? "success" : "签名错误");
        r.put("data", new LinkedHashMap<>());
        if (ok) binds.add(new LinkedHashMap<>(f));
        return json(r);
    }

    private MockResponse subscribe(Map<String, String> f) {
        Map<String, String> signed = new LinkedHashMap<>();
        for (String k : new String[] {"appid", "cuid", "devicetype", "status", "sign"}) {
            if (f.containsKey(k)) signed.put(k, f.get(k));
        }
        if (!signOk(signed)) return new MockResponse().setResponseCode(403).setBody("bad sign");
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) { sockets.add(ws); }
            @Override public void onClosing(WebSocket ws, int code, String reason) { sockets.remove(ws); ws.close(code, null); }
            @Override public void onClosed(WebSocket ws, int code, String reason) { sockets.remove(ws); }
            @Override public void onFailure(WebSocket ws, Throwable t, Response r) { sockets.remove(ws); }
        });
    }

    /** Multipart picture upload: session from the Cookie header or the stoken part; stores the file part, answers its URL. */
    private MockResponse upload(RecordedRequest req, String path, byte[] body, Map<String, String> f) {
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        String file = null;
        for (String part : raw.split("\r\n--")) {
            int n = part.indexOf("name=\""), h = part.indexOf("\r\n\r\n");
            if (n < 0 || h < 0) continue;
            String name = part.substring(n + 6, part.indexOf('"', n + 6));
            String value = part.substring(h + 4);
            if (name.equals("file")) file = value;
            else f.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        lastFields.put(path, f);
        Map<String, String> cookie = new LinkedHashMap<>();
        String c = req.getHeader("Cookie");
        if (c != null) for (String kv : c.split(";")) parse(kv.trim(), false, cookie);
        String stoken = !empty(cookie.get("stoken")) ? cookie.get("stoken") : f.get("stoken");
        Map<String, Object> r = new LinkedHashMap<>();
        if (pass.uidOf(stoken) == null) {
            r.put("errno", 110003);
            r.put("errmsg", "登录已失效，请重新登录");
        } else if (file == null || file.isEmpty()) {
            r.put("errno", 100001);
            r.put("errmsg", "图片不能为空");
        } else {
            String name = "/pic/" + (pictures.size() + 1) + "-" + java.time.Instant.now().toEpochMilli() + ".jpg";
            pictures.put(name, file.getBytes(StandardCharsets.ISO_8859_1));
            r.put("errno", 0);
            r.put("errmsg", "success");
            r.put("data", Collections.singletonMap("pic_url", url() + name));
        }
        r.put("st", RiderState.now());
        return json(r);
    }

    static boolean empty(String s) { return s == null || s.isEmpty(); }
}

// Stand-in for the app's sign-in server (passport.example): accounts, image captcha, SMS codes, sessions (USS cookie + STOKEN).
package com.solrodor.standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;
import okhttp3.mockwebserver.MockResponse;

public final class PassState {
    /** The seed account: rider 10001. */
    public static final String SEED_PHONE = "13800000000";
    public static final String SEED_PASSWORD = "knight123";
    public static final String SEED_UID = "10001";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[] DIGITS = {  // 5x7 bitmap digits for the captcha image
        "01110100011001110101110011000101110", "00100011000010000100001000010001110", "01110100010000100010001000100011111",
        "11111000100010000010000011000101110", "00010001100101010010111110001000010", "11111100001111000001000011000101110",
        "00110010001000011110100011000101110", "11111000010001000100010000100001000", "01110100011000101110100011000101110",
        "01110100011000101111000010001001100"};

    private final StandInServer server;
    final Map<String, String[]> accounts = new ConcurrentHashMap<>();   // phone -> {uid, password}
    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // STOKEN -> uid
    private final Map<String, String> captchas = new ConcurrentHashMap<>(); // token -> text
    private final Map<String, String> sms = new ConcurrentHashMap<>();      // phone -> code
    private final Map<String, String> tickets = new ConcurrentHashMap<>();  // reset/modify token -> phone
    private final java.util.Set<String> mustReset = ConcurrentHashMap.newKeySet(); // phones whose password must be set anew
    private volatile String lastCaptcha;

    PassState(StandInServer server) {
        this.server = server;
        seed();
    }

    synchronized void seed() {
        accounts.clear();
        sessions.clear();
        captchas.clear();
        sms.clear();
        tickets.clear();
        mustReset.clear();
        lastCaptcha = null;
        accounts.put(SEED_PHONE, new String[] {SEED_UID, SEED_PASSWORD});
    }

    /** The text of the captcha image issued last (what the user reads off the picture). */
    public String captcha() { return lastCaptcha; }
    /** The SMS code last sent to this phone. */
    public String smsCode(String phone) { return sms.get(phone); }
    /** The uid of an issued STOKEN, or null. */
    public String uidOf(String stoken) { return stoken == null ? null : sessions.get(stoken); }
    /** Ends every session of a uid (the server kicks the rider out). */
    public void expireSessions(String uid) { sessions.values().removeIf(uid::equals); }
    /** The next password sign-in of this phone is refused with errno 30002 and a token to set a new password. */
    public void requireNewPassword(String phone) { mustReset.add(phone); }
    /** Whether a phone's account has this password. */
    public boolean passwordIs(String phone, String password) { String[] a = accounts.get(phone); return a != null && password.equals(a[1]); }
    /** Signs a phone's account in without the UI; returns {USS, STOKEN}. */
    public String[] signIn(String phone) {
        String[] a = accounts.get(phone);
        String t = token();
        sessions.put(t, a[0]);
        return new String[] {a[0], t};
    }

    MockResponse handle(String path, Map<String, String> f, String cookie) {
        String phone = f.get("phone");
        switch (path) {
            case "/sfpass/openservice/captchapair": {
                String t = token(), text = digits(4);
                captchas.put(t, text);
                lastCaptcha = text;
                return ok(map("token", t, "url", server.url() + "/captcha.png"));
            }
            case "/api/getsmscode": {
                if (phone == null && account(cookie) != null) {  // the signed-in account's own phone
                    for (Map.Entry<String, String[]> e : accounts.entrySet()) if (e.getValue() == account(cookie)) phone = e.getKey();
                }
                if (phone == null || !phone.matches("1\\d{10}")) return err(20001, "手机号格式不正确");
                sms.put(phone, digits(6));
                return ok(map("count", "60"));
            }
            case "/api/login": {
                String uname = f.get("uname");
                String[] a = uname == null ? null : accounts.get(uname);
                if (f.containsKey("vcode")) {
                    if (!smsOk(uname, f.get("vcode"))) return err(20003, "短信验证码错误");
                    if (a == null) return err(20004, "账号不存在");
                    return login(uname);
                }
                String want = captchas.remove(String.valueOf(f.get("token")));
                if (want == null || !want.equalsIgnoreCase(String.valueOf(f.get("captcha")))) return err(20002, "图片验证码错误");
                if (a == null || a[1] == null || !a[1].equals(decode(f.get("upass")))) return err(20005, "用户名或密码错误");
                if (mustReset.contains(uname)) {
                    String t = token();
                    tickets.put(t, uname);
                    return StandInServer.json(map("errno", 30002, "errmsg", "密码过于简单，请设置新密码", "data", map("token", t)));
                }
                return login(uname);
            }
            case "/api/autoreglogin":
            case "/api/reglogin": {
                if (!smsOk(phone, f.get("vcode"))) return err(20003, "短信验证码错误");
                if (!accounts.containsKey(phone)) {
                    accounts.put(phone, new String[] {String.valueOf(20000 + accounts.size()), null});
                    server.rider.addRider(accounts.get(phone)[0], phone);
                } else if (path.equals("/api/reglogin")) {
                    return err(20006, "该手机号已注册");
                }
                return login(phone);
            }
            case "/api/validatesmscode": {
                String p = phone;
                if (p == null) {
                    for (Map.Entry<String, String> e : sms.entrySet()) if (e.getValue().equals(f.get("vcode"))) p = e.getKey();
                }
                if (p == null || !smsOk(p, f.get("vcode"))) return err(20003, "短信验证码错误");
                String t = token();
                tickets.put(t, p);
                return ok(map("token", t));
            }
            case "/api/resetpassword":
            case "/api/setpassword": {
                String p = tickets.get(String.valueOf(f.get("token")));
                String pw = decode(path.equals("/api/resetpassword") ? f.get("password") : f.get("upass"));
                if (p == null || !accounts.containsKey(p)) return err(20007, "凭证已失效，请重新验证");
                if (pw == null || pw.length() < 6) return err(20008, "密码至少6位");
                tickets.remove(String.valueOf(f.get("token"))); // a ticket is spent by the try that succeeds
                accounts.get(p)[1] = pw;
                mustReset.remove(p);
                return "login".equals(f.get("action")) ? login(p) : ok(map());
            }
            case "/api/modifypassword": {
                String[] a = account(cookie);
                if (a == null) return err(110003, "登录已失效，请重新登录");
                if (a[1] == null || !a[1].equals(decode(f.get("old_pass")))) return err(20005, "原密码错误");
                String pw = decode(f.get("new_pass"));
                if (pw == null || pw.length() < 6) return err(20008, "密码至少6位");
                a[1] = pw;
                return ok(map());
            }
            case "/api/modifyphone": {
                String[] a = account(cookie);
                if (a == null) return err(110003, "登录已失效，请重新登录");
                if (!tickets.containsKey(String.valueOf(f.get("token")))) return err(20007, "凭证已失效，请重新验证");
                if (accounts.containsKey(phone)) return err(20006, "该手机号已注册");
                if (!smsOk(phone, f.get("vcode"))) return err(20003, "短信验证码错误");
                tickets.remove(String.valueOf(f.get("token")));
                for (Map.Entry<String, String[]> e : accounts.entrySet()) {
                    if (e.getValue() == a) accounts.remove(e.getKey());
                }
                accounts.put(phone, a);
                server.rider.riderPhone(a[0], phone);
                return ok(map());
            }
            case "/api/logout": {
                String t = cookies(cookie).get("STOKEN");
                if (t != null) sessions.remove(t);
                return ok(map());
            }
        }
        return new MockResponse().setResponseCode(404);
    }

    /** The captcha picture of a token: its digits drawn in a small PNG. */
    MockResponse image(String token) throws java.io.IOException {
        String text = token == null ? null : captchas.get(token);
        if (text == null) return new MockResponse().setResponseCode(404);
        int scale = 4, w = (text.length() * 6 + 2) * scale, h = 11 * scale;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, 0xF0F0F0);
        for (int i = 0; i < text.length(); i++) {
            String bits = DIGITS[text.charAt(i) - '0'];
            for (int b = 0; b < 35; b++) {
                if (bits.charAt(b) != '1') continue;
                for (int dx = 0; dx < scale; dx++) for (int dy = 0; dy < scale; dy++) {
                    img.setRGB(((1 + i * 6 + b % 5) * scale) + dx, ((2 + b / 5) * scale) + dy, 0x203060);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new okio.Buffer().write(out.toByteArray()));
    }

    private MockResponse login(String phone) {
        String[] s = signIn(phone);
        Map<String, Object> data = map("STOKEN", s[1], "uid", s[0], "phone", phone);
        return ok(data).addHeader("Set-Cookie", "USS=" + s[0] + "; Path=/; Domain=passport.example")
                .addHeader("Set-Cookie", "PTOKEN=" + token() + "; Path=/; Domain=passport.example");
    }

    private boolean smsOk(String phone, String code) {
        return phone != null && code != null && code.equals(sms.get(phone)) && sms.remove(phone) != null;
    }

    private String[] account(String cookie) {
        String uid = uidOf(cookies(cookie).get("STOKEN"));
        if (uid == null) return null;
        for (String[] a : accounts.values()) if (a[0].equals(uid)) return a;
        return null;
    }

    private static Map<String, String> cookies(String header) {
        Map<String, String> m = new LinkedHashMap<>();
        if (header != null) for (String kv : header.split(";")) StandInServer.parse(kv.trim(), false, m);
        return m;
    }

    /** Reverses PassCoreUtil.getEncrypt: URL-safe Base64 of the UTF-8 password. */
    static String decode(String enc) {
        try {
            return enc == null ? null : new String(Base64.getUrlDecoder().decode(enc.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String token() { return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong()); }

    private static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(RANDOM.nextInt(10));
        return sb.toString();
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static MockResponse ok(Map<String, Object> data) {
        return StandInServer.json(map("errno", 0, "errmsg", "success", "data", data));
    }

    private static MockResponse err(int errno, String msg) {
        return StandInServer.json(map("errno", errno, "errmsg", msg, "data", map()));
    }
}

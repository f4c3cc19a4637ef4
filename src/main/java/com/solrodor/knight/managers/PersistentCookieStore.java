/*
 * Keeps OkHttp cookies in memory as a domain-to-path-to-name map and mirrors them into a private
 * SharedPreferences file so they survive restarts. The prefs key "domain" holds a comma-joined
 * list of domains, each domain key holds its paths, each path key holds its cookie names, and each
 * name key holds the cookie serialized through SerializableHttpCookie and written as uppercase
 * hex. The constructor walks that index to rebuild the map. add updates the map and rewrites the
 * index entries that one cookie touches, and getAll and getDomainCookies flatten the map into new
 * lists.
 */
package com.solrodor.knight.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.solrodor.knight.SFKnightApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Cookie;

public class PersistentCookieStore {
    private static final String COOKIE_PREFS = "Cookies_Prefs";
    private static final String LOG_TAG = "PersistentCookieStore";

    /**
     * Created lazily by getInstance; the constructor needs the application context to be available
     * by then.
     */
    private static PersistentCookieStore mInstance = null;

    private final SharedPreferences cookiePrefs;
    /**
     * Outer key is Cookie.domain(), middle key Cookie.path(), inner key Cookie.name(); one cookie
     * is kept per such triple.
     */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Cookie>>> cookies;

    private PersistentCookieStore() {

        cookiePrefs = SFKnightApplication.getContext().getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
        cookies = new ConcurrentHashMap<>();

        // Load any previously stored cookies into the store
        String storedCookieDomains = cookiePrefs.getString("domain", "");
        // An empty stored list splits into no entries, so a fresh install loads nothing.
        String[] cookieDomainsArray = TextUtils.split(storedCookieDomains, ",");

        for (String domain : cookieDomainsArray) {
            String storedCookiePaths = cookiePrefs.getString(domain, "");
            String[] cookiePathsArray = TextUtils.split(storedCookiePaths, ",");
            for (String path : cookiePathsArray) {
                storedCookiePaths = cookiePrefs.getString(path, "");
                String[] cookieNamesArray = TextUtils.split(storedCookiePaths, ",");
                for (String name : cookieNamesArray) {
                    String encodedCookie = cookiePrefs.getString(name, "");
                    // decodeCookie returns null for data it cannot read back as a serialized
                    // cookie, and such entries are skipped.
                    Cookie decodedCookie = decodeCookie(encodedCookie);
                    if (decodedCookie != null) {
                        initLoad(decodedCookie);
                    }
                }
            }
        }
    }

    public static PersistentCookieStore getInstance() {
        if (mInstance == null)
            mInstance = new PersistentCookieStore();
        return mInstance;
    }

    /**
     * Same map insertion as add, but it writes nothing back to prefs, because the data was just
     * read from them.
     */
    private void initLoad(Cookie cookie) {
        String domain = cookie.domain();
        String path = cookie.path();
        String name = cookie.name();
        if (cookies.containsKey(domain)) {
            ConcurrentHashMap<String, ConcurrentHashMap<String, Cookie>> pathMaps = cookies.get(domain);
            ConcurrentHashMap<String, Cookie> nameMaps;
            if (pathMaps.containsKey(path)) {
                nameMaps = pathMaps.get(path);
            } else {
                nameMaps = new ConcurrentHashMap<>();
                pathMaps.put(path, nameMaps);
            }
            nameMaps.put(name, cookie);
        } else {
            ConcurrentHashMap<String, ConcurrentHashMap<String, Cookie>> pathMaps = new ConcurrentHashMap<>();
            ConcurrentHashMap<String, Cookie> nameMaps = new ConcurrentHashMap<>();
            nameMaps.put(name, cookie);
            pathMaps.put(path, nameMaps);
            cookies.put(domain, pathMaps);
        }
    }

    /**
     * A cookie with the same domain, path and name replaces the stored one, both in memory and in
     * prefs.
     */
    public void add(Cookie cookie) {
        String domain = cookie.domain();
        String path = cookie.path();
        String name = cookie.name();
        //保存Map<域名，Map<路径，Map<cookie名称，cookie值>>>
        //当创建的map没有域名相同的时候，直接创建map.put(path, nameValue)进去
        //当创建的map有域名相同的时候，获取path的map（保存的map），
        //判断如果有path相同的，使用整个保存map的path的key，获取value
        //然后进行存入到这个value里面
        //如果没有相同的，那就新建一个path的map保存进去

        if (cookies.containsKey(domain)) {  //查看新建的map有无域名相同的
            ConcurrentHashMap<String, ConcurrentHashMap<String, Cookie>> pathMaps = cookies.get(domain);
            ConcurrentHashMap<String, Cookie> nameMaps;
            if (pathMaps.containsKey(path)) { //如果有相同的路径，那就直接获取cookie的map
                nameMaps = pathMaps.get(path);
            } else {
                nameMaps = new ConcurrentHashMap<>();
                pathMaps.put(path, nameMaps);
            }
            nameMaps.put(name, cookie);
        } else {
            ConcurrentHashMap<String, ConcurrentHashMap<String, Cookie>> pathMaps = new ConcurrentHashMap<>();
            ConcurrentHashMap<String, Cookie> nameMaps = new ConcurrentHashMap<>();
            nameMaps.put(name, cookie);
            pathMaps.put(path, nameMaps);
            cookies.put(domain, pathMaps);
        }

        // The index entries are rebuilt from the current in-memory key sets, so they list every
        // domain, every path of this domain and every name under this path, not only the new ones.
        SharedPreferences.Editor prefsWriter = cookiePrefs.edit();


        //All domain
        prefsWriter.putString("domain", TextUtils.join(",", cookies.keySet()));
        //每个域名 下的 path
        prefsWriter.putString(domain, TextUtils.join(",", cookies.get(domain).keySet()));
        //每个path 下的 name
        prefsWriter.putString(path, TextUtils.join(",", cookies.get(domain).get(path).keySet()));
        //cookie
        prefsWriter.putString(name, encodeCookie(new SerializableHttpCookie(cookie)));
        // apply writes to disk asynchronously; the in-memory map is already current at this point.
        prefsWriter.apply();
    }

    /**
     * Each byte becomes two uppercase hex digits; for example bytes {10, -1} give "0AFF".
     */
    protected String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);

        for (byte element : bytes) {
            // Masking turns the signed byte into 0..255, so -1 becomes 255 rather than a negative
            // value, and the zero pad keeps every byte at two digits.
            int v = element & 0xff;
            if (v < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }

        return sb.toString().toUpperCase(Locale.US);
    }

    /**
     * Reverses encodeCookie: hex to bytes, then ObjectInputStream into SerializableHttpCookie.
     * Read or class errors yield null.
     */
    protected Cookie decodeCookie(String cookieString) {
        byte[] bytes = hexStringToByteArray(cookieString);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        Cookie cookie = null;
        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            cookie = ((SerializableHttpCookie) objectInputStream.readObject()).getCookies();
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        }

        return cookie;
    }

    /**
     * Returns null for a null wrapper or when serialization throws.
     */
    protected String encodeCookie(SerializableHttpCookie cookie) {
        if (cookie == null) {
            return null;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            ObjectOutputStream outputStream = new ObjectOutputStream(os);
            outputStream.writeObject(cookie);
        } catch (IOException e) {
            Log.d(LOG_TAG, "IOException in encodeCookie", e);
            return null;
        }

        return byteArrayToHexString(os.toByteArray());
    }

    /**
     * Builds a new list, so changing it does not change the store. The order follows
     * ConcurrentHashMap iteration and is not fixed.
     */
    public List<Cookie> getAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (ConcurrentHashMap<String, ConcurrentHashMap<String, Cookie>> map : this.cookies.values()) {
            for (ConcurrentHashMap<String, Cookie> maps : map.values()) {
                List<Cookie> cookieValues = new ArrayList<>(maps.values());
                cookies.addAll(cookieValues);
            }
        }
        return cookies;
    }

    /**
     * Matches only the exact domain key a cookie was stored under; a null domain returns an empty
     * list.
     */
    public List<Cookie> getDomainCookies(String domain) {
        List<Cookie> cookies = new ArrayList<>();
        if (domain == null) {
            return cookies;
        }
        Map<String, ConcurrentHashMap<String, Cookie>> value = this.cookies.get(domain);
        if (value != null) {
            for (ConcurrentHashMap<String, Cookie> values : value.values()) {
                List<Cookie> cookieValues = new ArrayList<>(values.values());
                cookies.addAll(cookieValues);
            }
        }
        return cookies;
    }

    /**
     * Expects an even number of hex digits; each pair forms one byte, so "0AFF" gives {10, -1}.
     */
    protected byte[] hexStringToByteArray(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            // The high digit is shifted four bits left and added to the low one: 'F','F' gives
            // 15*16+15 = 255, which the byte cast turns into -1.
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
        }

        return data;
    }

}

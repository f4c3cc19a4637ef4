/*
 * Resolves host names by merging addresses fetched over HTTPS with the system resolver.
 * fetchRemoteIps asks a fixed server about a name and feeds the whitespace-separated answer to
 * updateIpList. updateIpList keeps only well-formed, non-blacklisted, new addresses in a per-host
 * whitelist, and resolve returns those first, then the system results. While disabled, which is
 * the default until setEnabled(true), resolve uses the system resolver alone and fetchRemoteIps
 * does nothing. One shared instance comes from getInstance.
 */
package com.solrodor.dns;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DnsResolver {

    private static DnsResolver instance;

    /**
     * Queried by fetchRemoteIps over HTTPS, with the host name in the dn query parameter.
     */
    private static String primaryDnsIp = "180.76.76.112";
    private static String secondaryDnsIp = "180.76.76.76";

    /**
     * Values are CopyOnWriteArrayList instances made in updateIpList, which lets
     * removeFromWhiteList remove entries while iterating.
     */
    private ConcurrentHashMap<String, List<String>> ipWhiteList = new ConcurrentHashMap<>();
    private boolean enabled = false;
    private ConcurrentHashMap<String, List<String>> ipBlackList = new ConcurrentHashMap<>();
    /**
     * Used only for the remote lookup; the interceptor logs each request and passes it on
     * unchanged.
     */
    private OkHttpClient httpClient = new OkHttpClient()
            .newBuilder()
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    // A request without a body makes these calls fail, and the empty catch keeps
                    // logging from stopping the request.
                    try {
                        Log.d("DNSHttpClient", "Request:" + request);
                        Log.d("DNSHttpClient", "ContentLength:" + request.body().contentLength());
                        Log.d("DNSHttpClient", "ContentType:" + request.body().contentType());
                        Log.d("DNSHttpClient", "Headers:" + request.headers());
                    } catch (Exception ex) {

                    }
                    return chain.proceed(request);
                }
            })
            .build();

    private DnsResolver() {
    }

    public static synchronized DnsResolver getInstance() {
        if (instance == null) {
            instance = new DnsResolver();
        }

        return instance;
    }

    /**
     * Two whitelisted addresses plus one from the system yield three, with the whitelist entries
     * first. A system lookup failure is rethrown only when the whitelist gave nothing.
     */
    public List<InetAddress> resolve(String hostname) throws UnknownHostException {
        List<InetAddress> addresses;
        List<String> ips;
        if (enabled) {
            ips = ipWhiteList.get(hostname);
            if (ips == null) {
                ips = new ArrayList<>();
            }

            addresses = resolveAll(hostname, ips);
            try {
                List<InetAddress> systemAddresses = Dns.SYSTEM.lookup(hostname);
                addresses.addAll(systemAddresses);
            } catch (UnknownHostException e) {
                if (addresses.isEmpty()) {
                    throw e;
                }
            }

            Log.d("DNS", "getIps:enable:" + addresses.toString());
            return addresses;
        } else {
            Log.d("DNS", "getIps:disable(use default)");
            return Dns.SYSTEM.lookup(hostname);
        }
    }

    /**
     * Skips text that isn't four dot-separated digit groups, blacklisted addresses and ones
     * already cached, so each address is stored once per host.
     */
    public void updateIpList(String hostname, List<String> ips) {


        Log.d("DNS", "updateIpList:" + ips.toString());

        List<String> cachedIps = ipWhiteList.get(hostname);
        // The list is registered before filtering, so the host gets an entry even when every
        // address is rejected.
        if (cachedIps == null) {
            cachedIps = new CopyOnWriteArrayList<>();
            ipWhiteList.put(hostname, cachedIps);
        }

        for (String ip : ips) {
            if (!isIpv4(ip)) {
                continue;
            }

            if (!isTrusted(hostname, ip)) {
                continue;
            }

            if (cachedIps.contains(ip)) {
                continue;
            }

            cachedIps.add(ip);
        }
    }

    public void setEnabled(boolean enable) {
        Log.d("DNS", "setEnable:" + enable);
        this.enabled = enable;
    }

    /**
     * Returns true when the host has no blacklist or the address is not in it. On a hit the
     * address is appended to the blacklist again and removed from the whitelist before returning
     * false.
     */
    public boolean isTrusted(String target, String ip) {
        if (!ipBlackList.containsKey(target)) {
            return true;
        }
        List<String> ipBlackList = DnsResolver.this.ipBlackList.get(target);
        if (ipBlackList != null && !ipBlackList.isEmpty() && ipBlackList.contains(ip)) {
            Log.d("DNS", target + ":" + ip + ":can NOT TRUST!,blacklist hit");
            addToBlackList(target, ip);
            removeFromWhiteList(target, ip);
            return false;
        }
        return true;
    }

    /**
     * Converts the addresses in order; text that doesn't split into four numeric parts makes
     * toInetAddress throw, ending the whole call.
     */
    public List<InetAddress> resolveAll(String host, List<String> ips) throws UnknownHostException {

        List<InetAddress> result = new ArrayList<>();
        for (String ip : ips) {
            InetAddress inetAddress = toInetAddress(host, ip);
            if (inetAddress != null) {
                result.add(inetAddress);
            }
        }

        return result;

    }

    /**
     * Returns at once; the whitelist is updated later on an OkHttp callback thread, and network
     * failures are ignored, leaving the whitelist unchanged.
     */
    public void fetchRemoteIps(String dn) {

        if (!enabled) {
            return;
        }

        final String host = dn;
        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(primaryDnsIp)
                .addQueryParameter("dn", dn)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.d("DNS", "DNS requestOnRequest:" + response.code());
                String[] ips = null;
                if (response.isSuccessful()) {
                    try {
                        String body = response.body().string();
                        Log.d("DNS", "DNS body:" + body);
                        // An empty body gives one empty string, which updateIpList drops because
                        // isIpv4 rejects empty text.
                        ips = body.trim().split("\\s+");
                        Log.d("DNS", "" + ips);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                response.close();
                if (ips != null && ips.length > 0) {
                    DnsResolver.this.updateIpList(host, Arrays.asList(ips));
                } else {
                    Log.d("DNS", "no dns result");
                }
            }
        });
    }

    /**
     * Creates the host's list on first use and appends without a duplicate check.
     */
    public void addToBlackList(String host, String ip) {
        List<String> blackList = ipBlackList.get(host);
        if (blackList == null) {
            blackList = new ArrayList<>();
            ipBlackList.put(host, blackList);
        }
        blackList.add(ip);
        Log.d("DNS", "put to blackList:" + host + ":" + ip);
    }

    /**
     * Removing inside the for-each works because the lists are CopyOnWriteArrayList, whose
     * iterators walk a snapshot; the loop stops at the first match.
     */
    public void removeFromWhiteList(String host, String ip) {
        List<String> webList = ipWhiteList.get(host);
        if (webList != null) {
            boolean found = false;
            for (String webItem : webList) {
                if (webItem.equals(ip)) {
                    webList.remove(webItem);
                    found = true;
                    Log.d("DNS", "remove from whiteList:" + host + ":" + ip);
                    break;
                }
            }

            if (!found) {
                Log.d("DNS", "intent to remove but not detected in whiteList:" + host + ":" + ip);
            }
        }
    }

    public InetAddress toInetAddress(String host, String ip1) throws UnknownHostException {
        byte[] ip = new byte[4];
        String[] vals = ip1.split("\\.");
        ip[0] = (byte) Integer.parseInt(vals[0]);
        ip[1] = (byte) Integer.parseInt(vals[1]);
        ip[2] = (byte) Integer.parseInt(vals[2]);
        ip[3] = (byte) Integer.parseInt(vals[3]);
        return InetAddress.getByAddress(host, ip);
    }

    /**
     * Checks shape only: the anchored pattern needs four dot-separated digit groups, so host names
     * and IPv6 text fail, as does empty or null text.
     */
    private static boolean isIpv4(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }

        String regex = "^[0-9]*\\.[0-9]*\\.[0-9]*\\.[0-9]*$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(host);
        return matcher.find();
    }
}

/*
 * Resolves host names for OkHttp through an HTTP-based DNS service, falling back to system DNS. A
 * single instance is created lazily and configured once: a fixed list of hosts is resolved in
 * advance, expired addresses may still be returned, and queries to the service go over HTTPS. In
 * debuggable builds one host is kept off the service and mapped to a fixed local address instead.
 */
package com.obvora.http.ok;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.alibaba.sdk.android.httpdns.DegradationFilter;
import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

public class HttpDnsResolver implements Dns {
    /**
     * Created by the first getInstance call; later calls ignore their context.
     */
    private static HttpDnsResolver instance = null;
    private final HttpDnsService httpDns;
    private boolean debug = false;

    private HttpDnsResolver(Context ctx) {
        httpDns = HttpDns.getService(ctx, "YOUR_HTTPDNS_ACCOUNT_ID");
        httpDns.setLogEnabled(false);

        final ArrayList<String> preResolveHosts = new ArrayList<>(Arrays.asList(new String[]{
                "www.service-one.example"
                , "www.service-two.example"
        }));
        httpDns.setPreResolveHosts(preResolveHosts);
        httpDns.setExpiredIPEnabled(true);
        httpDns.setHTTPSRequestEnabled(true);

        // for debug
        debug = isDebuggable(ctx);
        // A filter returning true makes the service skip that host, so lookup falls past its first
        // branch to the debug mapping.
        if (debug) {
            httpDns.setDegradationFilter(new DegradationFilter() {
                @Override
                public boolean shouldDegradeHttpDNS(String hostName) {
                    if (hostName.equalsIgnoreCase("service-two.example")) {
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    public static HttpDnsResolver getInstance(Context ctx) {
        if (instance == null) {
            instance = new HttpDnsResolver(ctx);
        }

        return instance;
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit of the app info; any exception gives false.
     */
    public static boolean isDebuggable(Context context) {
        boolean debuggable = false;
        try {
            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                debuggable = true;
            }
        } catch (Exception e) {
        }
        return debuggable;
    }

    @Override
    public final List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // Uses the service's address when it yields one; getAllByName on an IP literal only parses
        // it, with no network lookup.
        String ip = httpDns.getIpByHostAsync(hostname);
        if (ip != null) {
            return Arrays.asList(InetAddress.getAllByName(ip));
        }

        if (debug && hostname.equalsIgnoreCase("service-two.example")) {
            return Arrays.asList(InetAddress.getAllByName("192.168.1.119"));
        }

        // Otherwise the platform resolver, which throws UnknownHostException on failure.
        return Dns.SYSTEM.lookup(hostname);
    }
}

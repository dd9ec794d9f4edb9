// Stand-in for the Aliyun HTTPDNS SDK (not served): only the members the app calls.
// There is no HTTPDNS server here: an asynchronous lookup answers from its own cache and fills the
// cache through the system resolver in the background, so the first lookup of a host gives null.
package com.alibaba.sdk.android.httpdns;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpDnsService {
    private final String accountId;
    private final Map<String, String> cache = new ConcurrentHashMap<>();
    private DegradationFilter filter;

    HttpDnsService(String accountId) {
        this.accountId = accountId;
    }

    public void setLogEnabled(boolean enabled) {
    }

    public void setPreResolveHosts(List<String> hosts) {
        // Nothing is resolved ahead: hosts fill the cache when first looked up.
    }

    public void setExpiredIPEnabled(boolean enabled) {
    }

    public void setHTTPSRequestEnabled(boolean enabled) {
    }

    public void setDegradationFilter(DegradationFilter filter) {
        this.filter = filter;
    }

    public String getIpByHostAsync(String host) {
        if (filter != null && filter.shouldDegradeHttpDNS(host)) {
            return null;
        }
        String ip = cache.get(host);
        if (ip == null) {
            resolveLater(host);
        }
        return ip;
    }

    private void resolveLater(final String host) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    cache.put(host, InetAddress.getByName(host).getHostAddress());
                } catch (Exception ignored) {
                    // unresolved hosts stay out of the cache
                }
            }
        }, "httpdns-" + host).start();
    }
}

// Stand-in for the Aliyun HTTPDNS SDK (not served): only the members the app calls.
package com.alibaba.sdk.android.httpdns;

import android.content.Context;

public class HttpDns {
    private static HttpDnsService service;

    public static synchronized HttpDnsService getService(Context context, String accountId) {
        if (service == null) {
            service = new HttpDnsService(accountId);
        }
        return service;
    }
}

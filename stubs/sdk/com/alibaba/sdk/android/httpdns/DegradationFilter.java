// Stand-in for the Aliyun HTTPDNS SDK (not served): only the members the app calls.
package com.alibaba.sdk.android.httpdns;

public interface DegradationFilter {
    boolean shouldDegradeHttpDNS(String hostName);
}

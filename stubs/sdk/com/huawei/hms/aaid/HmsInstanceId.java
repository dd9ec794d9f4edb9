// Stand-in for the Huawei HMS push SDK (not served): only the members the app calls. No HMS core runs here, so push is reported unavailable and no token is issued.
package com.huawei.hms.aaid;

import android.content.Context;

public class HmsInstanceId {
    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    /** Without HMS core no token can be obtained. */
    public String getToken(String appId, String scope) throws Exception {
        throw new Exception("HMS Core is not available");
    }
}

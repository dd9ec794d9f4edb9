// Stand-in for the OPPO (heytap) push SDK (not served): only the members the app calls. The OPPO push service exists only on ColorOS, so isSupportPush() is false here.
package com.heytap.mcssdk.mode;

public class SubscribeResult {
    private final String content;

    public SubscribeResult(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "SubscribeResult{content=" + content + "}";
    }
}

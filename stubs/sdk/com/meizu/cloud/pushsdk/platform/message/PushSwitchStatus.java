// Stand-in for the Meizu push SDK (not served): only the members the app calls. The Meizu push service exists only on Flyme, so isBrandMeizu() decides availability and nothing is registered here.
package com.meizu.cloud.pushsdk.platform.message;

public class PushSwitchStatus {
    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "PushSwitchStatus{code=" + code + ", message=" + message + "}";
    }
}

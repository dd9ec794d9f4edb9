/*
 * Wraps a caller's result callback with a serial number and an optional tag; dispatch forwards an
 * error code, an HTTP flag and a JSON payload to that callback.
 */
package com.obvora.model.api;

import org.json.JSONObject;

public class Request2 {
    private static int serialCounter = 0;
    private final int serial;
    private Callback listener;
    private String tag;

    public Request2(Callback listener) {
        // The counter is static, so serials start at 0 and rise by one with each construction
        // across all instances.
        this.serial = serialCounter++;
        this.listener = listener;
    }

    public void dispatch(int errorCode, boolean isHttp, JSONObject data) {
        if (null != listener) {
            listener.onResult(errorCode, isHttp, data);
        }
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getSerial() {
        return serial;
    }

    public interface Callback {
        void onResult(int errorCode, boolean isHttp, JSONObject data);
    }
}

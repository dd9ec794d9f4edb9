/*
 * System-message payload with msg and type strings. Unlike the event payloads, it does not extend
 * BaseContent; it reads and writes both fields itself, and missing fields read as empty strings.
 */
package com.obvora.model.z;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemContent implements Content {

    private final String msg;
    private final String type;

    public SystemContent(JSONObject dataJson) {
        msg = dataJson.optString("msg");
        type = dataJson.optString("type");
    }

    @Override
    public JSONObject toJson() {
        JSONObject root = new JSONObject();
        try {
            root.put("msg", msg);
            root.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root;
    }

    public String getMsg() {
        return msg;
    }
}

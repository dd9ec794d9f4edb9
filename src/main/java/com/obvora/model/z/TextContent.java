/*
 * Text payload stored under the "msg" key. One constructor wraps text for sending, the other reads
 * it from received data, and toJson writes it back under the same key.
 */
package com.obvora.model.z;

import org.json.JSONException;
import org.json.JSONObject;

public class TextContent implements Content {

    private final String text;

    public TextContent(String text) {
        this.text = text;
    }

    @Override
    public JSONObject toJson() {
        JSONObject root = new JSONObject();
        try {
            root.put("msg", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root;
    }

    public String getText() {
        return text;
    }

    public TextContent(JSONObject dataJson) {
        text = dataJson.optString("msg");
    }
}

/*
 * Base for event payloads. It keeps only the "type" field read from the data object and writes it
 * back in toJson, and subclasses add their own fields to that.
 */
package com.obvora.model.z;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseContent implements Content {

    private final String type;

    BaseContent(JSONObject dataJson) {
        type = dataJson.optString("type");
    }

    @Override
    public JSONObject toJson() {
        JSONObject root = new JSONObject();
        try {
            root.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root;
    }

    public String getType() {
        return type;
    }
}

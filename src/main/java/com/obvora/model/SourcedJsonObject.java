/*
 * Builds the JSON object {"id": key, "from": value} at construction; a put failure is printed and
 * the object is left partial.
 */
package com.obvora.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SourcedJsonObject extends JSONObject {
    public SourcedJsonObject(String key, int value) {
        try {
            put("id", key);
            put("from", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

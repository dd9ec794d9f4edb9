package com.obvora.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The partner (DCXG) user: its user id and token, as the partner sign-in returns them
 * (keys userId and token).
 */
public class DcxgUser {
    private final String partnerUserId;
    private final String token;

    public DcxgUser(String partnerUserId, String token) {
        this.partnerUserId = partnerUserId;
        this.token = token;
    }

    public static DcxgUser fromJson(JSONObject json) throws JSONException {
        return new DcxgUser(json.getString("userId"), json.getString("token"));
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", partnerUserId);
            json.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}

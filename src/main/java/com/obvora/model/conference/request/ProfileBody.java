/*
 * Collects profile fields in a JSON object for a request body and reads them back. Setters replace
 * keys, getters read them, and toJson serialises the current state.
 */
package com.obvora.model.conference.request;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileBody {
    private final JSONObject json;

    public ProfileBody() {
        json = new JSONObject();
    }

    /**
     * optString returns an empty string when the key is absent, so an unset field reads as ""
     * rather than null.
     */
    public String getAvatar() {
        return json.optString("avatar");
    }

    public String getCompany() {
        return json.optString("company");
    }

    public String getDepartment() {
        return json.optString("department");
    }

    public String getDesc() {
        return json.optString("desc");
    }

    public String getNickname() {
        return json.optString("nickname");
    }

    public void setCompany(String company) {
        try {
            json.put("company", company);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setDepartment(String department) {
        try {
            json.put("department", department);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setDesc(String desc) {
        try {
            json.put("desc", desc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed put only prints the trace and keeps the earlier value, so getNickname can still
     * return the old nickname.
     */
    public void setNickname(String nickname) {
        try {
            json.put("nickname", nickname);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, after only setDesc("hi"), this yields {"desc":"hi"}.
     */
    public String toJson() {
        return json.toString();
    }
}

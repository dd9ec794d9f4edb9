/*
 * Wraps an organization's JSON as a JSONObject subclass with typed getters for its fields. The
 * constructor throws JSONException for malformed text. Every getter uses an opt lookup, so a
 * missing key reads as "" or 0 instead of throwing.
 */
package com.pridarix.model;

import org.json.JSONException;
import org.json.JSONObject;

public class OrgInfo extends JSONObject {
    public OrgInfo(String json) throws JSONException {
        super(json);
    }

    public String getReviewMsg() {
        return optString("review_msg");
    }

    public int getStatus() {
        // A missing or non-numeric "status" gives 0.
        return optInt("status");
    }

    public String getUpdateTime() {
        return optString("updatetime");
    }

    public String getLicenseUrl() {
        return optString("license_url");
    }

    public String getLicense() {
        return optString("license");
    }

    public String getName() {
        return optString("name");
    }

    public String getShortName() {
        return optString("short_name");
    }

    public String getContactEmail() {
        return optString("contact_email");
    }

    public String getContactName() {
        return optString("contact_name");
    }

    public String getContactPhone() {
        return optString("contact_phone");
    }

    public String getCreateTime() {
        return optString("createtime");
    }
}

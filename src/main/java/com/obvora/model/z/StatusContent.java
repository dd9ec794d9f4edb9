/*
 * Event payload carrying an integer status result. It is read with optInt, so a missing value
 * becomes 0, and it is written back after the event type.
 */
package com.obvora.model.z;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName StatusContent
 * @Description 申请上副屏结果
 */
public class StatusContent extends BaseContent {

    private final int status;

    public StatusContent(JSONObject dataJson) {
        super(dataJson);
        status = dataJson.optInt("status");
    }

    @Override
    public JSONObject toJson() {
        JSONObject root = super.toJson();
        try {
            root.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root;
    }

    public int getStatus() {
        return status;
    }
}

/*
 * Payload for knock and unknock events. It reads the event type, a required knockId and an
 * optional msg, and writes all three back out.
 */
package com.obvora.model.z;

import app.logging.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName KnockContent
 * @Description 敲门
 */
public class KnockContent extends BaseContent {

    public final String knockId;
    public final String msg;

    public KnockContent(JSONObject dataJson) throws JSONException {
        super(dataJson);
        // getString throws JSONException when knockId is missing, and that exception passes out of
        // the Message2 constructor.
        knockId = dataJson.getString("knockId");
        msg = dataJson.optString("msg");
        dataJson.optInt("knockState");
    }

    @Override
    public JSONObject toJson() {
        JSONObject root = super.toJson();
        try {
            root.put("msg", msg);
            root.put("knockId", knockId);
        } catch (JSONException e) {
            LogUtils.logException(e);
        }
        return root;
    }
}

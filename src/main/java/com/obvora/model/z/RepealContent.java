/*
 * Payload of a recall event. It names the recalled message by msgid together with a status, and
 * writes both after the event type.
 */
package com.obvora.model.z;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName RepealContent
 * @Description 撤回消息
 */

public class RepealContent extends BaseContent {

    private final int status;
    private final String msgId;

    public RepealContent(JSONObject dataJson) {
        super(dataJson);
        // A missing status reads as 0 and a missing msgid reads as an empty string.
        status = dataJson.optInt("status");
        msgId = dataJson.optString("msgid");
    }

    @Override
    public JSONObject toJson() {
        JSONObject root = super.toJson();
        try {
            root.put("status", status);
            root.put("msgid", msgId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root;
    }

    public String getMsgId() {
        return msgId;
    }
}

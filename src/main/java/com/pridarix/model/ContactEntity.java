/*
 * Reads a contact's userId, nickname and avatar from JSON. It turns update_at, multiplied by 1000
 * as seconds to milliseconds, into a display string.
 */
package com.pridarix.model;

import app.logging.DateUtils;

import org.json.JSONObject;

public class ContactEntity {
    public final String userId, nickname, avatar, updateTimeString;

    public ContactEntity(JSONObject object) {
        userId = object.optString("userId");
        nickname = object.optString("nickname");
        avatar = object.optString("avatar");
        object.optString("phone");
        updateTimeString = DateUtils.formatSmartDate(object.optLong("update_at") * 1000);
    }
}

/*
 * Builds an immutable follower record from a JSON object, turning the numeric source type into a
 * display label and the update time into friendly text. Missing keys give empty strings or 0
 * through the opt getters.
 */
package com.pridarix.model;

import org.json.JSONObject;

import app.logging.DateUtils;

public class FollowerInfo {
    public final String followerId;
    public final String nickname;
    public final String avatar;
    public final String phone;
    public final String src;
    public final int srcType;
    public final String srcName;
    public final String updateText;

	public FollowerInfo(JSONObject json) {
        followerId = json.optString("followerId");
        nickname = json.optString("nickname");
        avatar = json.optString("avatar");
        phone = json.optString("phone");
        src = json.optString("src");
        srcType = json.optInt("srctype");
        // Types 2 to 5 get fixed labels; any other value, including 0 when "srctype" is absent,
        // shows the raw "src" string.
        if (srcType == 2) {
            srcName = "企业通讯录";
        } else if (srcType == 3) {
            srcName = "参加您的会议";
        } else if (srcType == 4) {
            srcName = "APP关注";
        } else if (srcType == 5) {
            srcName = "微信";
        } else {
            srcName = src;
        }

        // "update_at" is in seconds; for example 90 becomes 90000 ms before formatting.
        updateText = DateUtils.formatSmartDate(json.optLong("update_at")*1000L);
	}
}

/*
 * Holds the title and message for sharing the app, starting from built-in defaults that a JSON
 * object can replace; the icon and download links are fixed.
 */
package com.obvora.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class ShareInfo {
    private String title = "会享，语音会议";
    private String message = "我每天都在使用会享开会,方便快捷,你也来试试吧!";

    public void updateFromJson(JSONObject json) {
        // A null object leaves the current values; a missing or empty field resets that field to
        // its default rather than keeping the previous value.
        if (json == null) return;
        String t = json.optString("title", "会享，语音会议");
        title = !TextUtils.isEmpty(t) ? t : "会享，语音会议";
        t = json.optString("message", "我每天都在使用会享开会,方便快捷,你也来试试吧!");
        message = !TextUtils.isEmpty(t) ? t : "我每天都在使用会享开会,方便快捷,你也来试试吧!";
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getIconUrl() {
        return "http://pp.myapp.com/ma_icon/0/icon_12116346_1448279671/128";
    }

    public String getDownloadUrl() {
        return "http://a.app.qq.com/o/simple.jsp?pkgname=com.pridarix&g_f=991653";
    }
}

/*
 * Holds the fields of a version-check JSON reply: display name, APK URL, version code and
 * description text.
 */
package com.pridarix.util.update;

import org.json.JSONObject;

public class UpdateInfo {
    private String name;
    private String url;
    private int versionCode;
    private String info;

    /**
     * opt getters do not throw on absent keys: a missing string reads as "" and a missing
     * versionCode as 0.
     */
    public UpdateInfo(JSONObject json) {
        this.name = json.optString("name");
        this.url = json.optString("url");
        this.versionCode = json.optInt("versionCode");
        this.info = json.optString("info");
    }

    public String getInfo() {
        return info;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getVersionCode() {
        return versionCode;
    }
}

/*
 * A video entry read from JSON with url, title, id, region and type; any missing key becomes an
 * empty string. Serializable, so it can be passed as a whole.
 */
package com.obvora.model;

import java.io.Serializable;

import org.json.JSONObject;

public class VideoInfo implements Serializable{
    public final String url;
    public final String title;
    public final String id;
    public final String region;
    public final String type;

    public VideoInfo(JSONObject json){
        this.url = json.optString("url");
        this.title = json.optString("title");
        this.id = json.optString("id");
        this.region = json.optString("region");
        this.type = json.optString("type");
    }
}

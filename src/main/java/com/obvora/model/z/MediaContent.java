/*
 * Image payload carrying filename, url and thumb. These are read from a message's data object or
 * filled in by the local-image subclass.
 */
package com.obvora.model.z;

import org.json.JSONObject;

public class MediaContent implements Content {

    protected String filename;
    protected String thumb;
    protected String url;

    protected MediaContent() {

    }

    @Override
    public JSONObject toJson() {
        JSONObject root = new JSONObject();
        try {
            // org.json drops a key whose value is null, so a local image that has not been
            // uploaded yet is written with only its filename.
            root.put("filename", filename);
            root.put("url", url);
            root.put("thumb", thumb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return root;
    }

    public String getThumb() {
        return thumb;
    }

    public String getUrl() {
        return url;
    }

    public MediaContent(JSONObject dataJson) {
        url = dataJson.optString("url");
        thumb = dataJson.optString("thumb");
        filename = dataJson.optString("filename");
    }
}

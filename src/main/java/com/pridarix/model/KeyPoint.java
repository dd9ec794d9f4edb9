/*
 * Parses one timestamped key point whose nested content object supplies a url. The userid, type
 * and page values are read but not kept.
 */
package com.pridarix.model;

import org.json.JSONObject;

public class KeyPoint {
    public final long timestamp;
    public final KeyPointContent content;

    public KeyPoint(JSONObject object)
    {
        timestamp = object.optLong("timestamp");
        object.optString("userid"); // user id
        object.optInt("type");
        content = new KeyPointContent(object.optJSONObject("content"));
    }

    /**
     * The content type is an inner, non-static class, so each instance is tied to the KeyPoint
     * that created it.
     */
    public class KeyPointContent
    {
        public final String url;

        public KeyPointContent(JSONObject object)
        {
            url = object.optString("url");
            object.optInt("page");
        }
    }
}

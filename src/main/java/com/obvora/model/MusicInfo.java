/*
 * A music entry with a name and a url, compared and hashed by url alone.
 */
package com.obvora.model;

import org.json.JSONObject;

public class MusicInfo {
    public final String name;
    public final String url;

    public MusicInfo(JSONObject json){
        this.name = json.optString("name");
        // Prefers the music key and falls back to url; with neither, the url is an empty string.
        this.url = json.optString("music", json.optString("url"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MusicInfo musicInfo = (MusicInfo) o;

        return url.equals(musicInfo.url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }
}

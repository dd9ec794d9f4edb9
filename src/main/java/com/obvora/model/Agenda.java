/*
 * Holds an agenda record: the owner's user id, avatar and name, a title, a duration and a list of
 * attached files. It converts to and from org.json objects. toJson and the JSONObject constructor
 * use the same keys, so an agenda written by one is read back by the other, with each AgendaFile
 * nested as its own object under files. Both classes are Serializable, so they can be passed as a
 * whole.
 */
package com.obvora.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Agenda implements Serializable{
    public final String userId;
    public final String avatar;
    public final String title;
    public final int duration;
    public final String name;
    public final ArrayList<AgendaFile> files = new ArrayList<>();

    /**
     * Copies the given files into this agenda's own list, so later changes to the caller's list do
     * not show here; files must not be null.
     */
    public Agenda(String userId, String avatar, String title, int duration, String name, ArrayList<AgendaFile> files){
        this.userId = userId;
        this.avatar = avatar;
        this.title = title;
        this.duration = duration;
        this.name = name;
        this.files.addAll(files);
    }

    /**
     * Writes each field under its own key and the files as an array of AgendaFile.toJson objects.
     * A JSONException is printed and the partly filled object is still returned.
     */
    public JSONObject toJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", this.userId);
            jsonObject.put("avatar", this.avatar);
            jsonObject.put("title", this.title);
            jsonObject.put("duration", this.duration);
            jsonObject.put("name", this.name);

            JSONArray afArray = new JSONArray();
            for(AgendaFile f : this.files){
                afArray.put(f.toJson());
            }
            jsonObject.put("files", afArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
    /**
     * Missing keys become empty strings and duration 0; a missing files array leaves the list
     * empty.
     */
    public Agenda(JSONObject jsonObject){
        this.userId = jsonObject.optString("userId");
        this.avatar = jsonObject.optString("avatar");
        this.title = jsonObject.optString("title");
        this.duration = jsonObject.optInt("duration");
        this.name = jsonObject.optString("name");

        JSONArray fs = jsonObject.optJSONArray("files");
        for(int i = 0; fs != null && i < fs.length(); i++){
            this.files.add(new AgendaFile(fs.optJSONObject(i)));
        }
    }
    public static class AgendaFile implements Serializable{
        public final String fid;
        public final String name;
        public final String thumbnail;
        public final String mimeType;

        public AgendaFile(String fid, String name, String thumbnail, String mimeType) {
            this.fid = fid;
            this.name = name;
            this.thumbnail = thumbnail;
            this.mimeType = mimeType;
        }

        /**
         * Writes fid, name, thumbnail and mimeType, the keys the JSONObject constructor reads
         * back; missing keys read back as empty strings.
         */
        public JSONObject toJson(){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("fid", this.fid);
                jsonObject.put("name", this.name);
                jsonObject.put("thumbnail", this.thumbnail);
                jsonObject.put("mimeType", this.mimeType);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }
        public AgendaFile(JSONObject jsonObject) {
            this.fid = jsonObject.optString("fid");
            this.name = jsonObject.optString("name");
            this.thumbnail = jsonObject.optString("thumbnail");
            this.mimeType = jsonObject.optString("mimeType");
        }
    }
}

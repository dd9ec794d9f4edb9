/*
 * Builds the JSON body of a schedule request: the constructor presets the type, the setters add or
 * replace their keys, and toJson serialises the result.
 */
package com.obvora.model.conference.request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleBody {
    private final JSONObject json;

    public ScheduleBody() {
        json = new JSONObject();
        // Set in the constructor so every body carries the type even when no setter is called; a
        // fresh instance serialises as {"type":"schedule"}.
        try {
            json.put("type", "schedule");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setAppVersion(String version) {
        try {
            json.put("appver", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setMembers(JSONArray members) {
        try {
            json.put("members", members);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setPrivacy(boolean privacy) {
        try {
            json.put("privacy", privacy);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored as a JSON number taken from the long as given; no unit conversion happens here.
     */
    public void setScheduleTime(long schedtime) {
        try {
            json.put("schedtime", schedtime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setSubject(String subject) {
        try {
            json.put("subject", subject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String toJson() {
        return json.toString();
    }
}

/*
 * Builds a meeting request body by collecting fields into one JSON object. Each setter adds or
 * replaces its key, in any call order, and toJson serialises whatever has been set so far. When a
 * put throws, the setter only prints the trace and leaves that key as it was.
 */
package com.obvora.model.conference.request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingBody {
    private final JSONObject json;

    public MeetingBody() {
        json = new JSONObject();
    }

    public void setAgenda(JSONArray agenda) {
        try {
            json.put("agenda", agenda);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setAutoRecord(boolean autorecord) {
        try {
            json.put("autorecord", autorecord);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With org.json, putting a null value removes the key, so setCoverUrl(null) drops "coverurl"
     * from the body.
     */
    public void setCoverUrl(String coverurl) {
        try {
            json.put("coverurl", coverurl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setMuteAll(boolean muteall) {
        try {
            json.put("muteall", muteall);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setNotice(String notice) {
        try {
            json.put("notice", notice);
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

    public void setSubject(String subject) {
        try {
            json.put("subject", subject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Booleans serialise as JSON true or false; for example, setMuteAll(true) alone yields
     * {"muteall":true}.
     */
    public String toJson() {
        return json.toString();
    }
}

/*
 * Collects conference settings into a JSONObject through chained setters, each storing one key and
 * returning the builder; toJson serializes the result to a string. Setting a key again overwrites
 * the earlier value, and a JSONException is printed while the builder is still returned.
 */
package com.obvora.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ConferenceBuilder {
    private final JSONObject json;

    public ConferenceBuilder(){
        json = new JSONObject();
    }

    public String toJson(){
        return this.json.toString();
    }

    public ConferenceBuilder setLogo(String logo){
        try{
            json.put("logo", logo);
        }
        catch (JSONException e){
            e.printStackTrace();
        }
        return this;
    }

    public ConferenceBuilder setConferenceName(String name){
        try{
            json.put("confname", name);
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return this;
    }

    public ConferenceBuilder setSubject(String subj){
        try{
            json.put("subject", subj);
        }
        catch (JSONException e){
            e.printStackTrace();
        }
        return this;
    }
}

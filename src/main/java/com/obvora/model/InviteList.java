/*
 * A JSONArray of invitation objects, each carrying a nickname plus either a phone number or a
 * userId; instances come only from create.
 */
package com.obvora.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteList extends JSONArray {
    private InviteList(){}
    public static InviteList create(){
        return new InviteList();
    }

    /**
     * Appends without checking for duplicates. If a JSONException occurs it is printed and nothing
     * is added.
     */
    public void addPhoneInvite(String phone, String nickName){
        try{
            JSONObject invite = new JSONObject();
            invite.put("nickname", nickName);
            invite.put("phone", phone);
            this.put(invite);
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }
    public void addUserInvite(String uid, String nickName){
        try{
            JSONObject invite = new JSONObject();
            invite.put("nickname", nickName);
            invite.put("userId", uid);
            this.put(invite);
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }
}

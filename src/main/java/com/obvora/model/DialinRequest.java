/*
 * JSON body for a dial-in request, naming either a registered user by userId or a guest by
 * nickname and phone.
 */
package com.obvora.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DialinRequest extends JSONObject {
    public DialinRequest(String userId, boolean dialin){
        try{
            put("userId", userId);
            put("dialin", dialin);
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }
    /**
     * Shorthand that sets dialin to true.
     */
    public DialinRequest(String userId){
        this(userId, true);
    }

    /**
     * Guest form: no userId, and dialin is always true.
     */
    public DialinRequest(String nickName, String mobile){
        try{
            put("nickname", nickName);
            put("phone", mobile);
            put("dialin", true);
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }
}

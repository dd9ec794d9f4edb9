/*
 * Base for stored login credentials, each made of a number, a uid and a password. Subclasses turn
 * a credential into Base64 text with toBase64, and parse reads that text back.
 */
package com.obvora.model;

import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONObject;

public abstract class Credential {
    protected String number;
    protected String uid;
    protected String password;

    /**
     * Decodes Base64 without line wraps into JSON and reads the content fields no, ui and pd. The
     * type picks the subclass: 0x100 gives PasswordCredential, 0x200 gives AuthRequest2, and any
     * other type gives null. Empty input, bad Base64, bad JSON or a missing content object all end
     * in null.
     */
    public static Credential parse(String credentialString){

        if(TextUtils.isEmpty(credentialString)){
            return null;
        }

        try {
            String jsonCredential =  new String(Base64.decode(credentialString, Base64.NO_WRAP));
            JSONObject json = new JSONObject(jsonCredential);
            int type = json.optInt("type", -1);
            JSONObject content = json.optJSONObject("content");
            String no = content.optString("no");
            String uid = content.optString("ui");
            String pd = content.optString("pd");
            if(type == 0x100){
                return new PasswordCredential(no, uid, pd);
            }
            else if(type == 0x200){
                return new AuthRequest2(no, uid, pd);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }
    protected Credential(String no, String uid, String password){
        this.number = no;
        this.uid = uid;
        this.password = password;
    }

    public String getNumber(){
        return this.number;
    }
    public String getPassword(){
        return this.password;
    }
    public String getUid(){
        return this.uid;
    }
    public abstract String toBase64();
}

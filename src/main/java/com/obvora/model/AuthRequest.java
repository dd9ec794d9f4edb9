/*
 * Builds the login request body as a JSONObject. The private constructor writes the device and app
 * fields shared by every request, and each public constructor chains to it, then adds the fields
 * of one credential type. A JSONException is logged to CrashLogger and the object keeps what was
 * filled so far.
 */
package com.obvora.model;

import android.os.Build;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.notify.CrashLogger;

public class AuthRequest extends JSONObject {
    /**
     * Maps the credential's uid, password and number to userId, appid and token.
     */
    public AuthRequest(AuthRequest2 credential, String deviceId, String version, String network){
        this(deviceId, version, network);
        try{
            put("userId", credential.getUid());
            put("appid", credential.getPassword());
            put("token", credential.getNumber());
        }
        catch (JSONException e){
            CrashLogger.logException(e);
        }
    }

    /**
     * Sends the hashed password as login_key and the number as login_nonce; mp is added only for a
     * non-empty meeting password.
     */
    public AuthRequest(PasswordCredential credential, String deviceId, String version, String network, String meetingPassword){
        this(deviceId, version, network);
        try{
            put("userId", credential.getUid());
            put("login_key", credential.getPassword());
            put("login_nonce", credential.getNumber());
            if(!TextUtils.isEmpty(meetingPassword)){
                put("mp", meetingPassword);
            }
        }
        catch (JSONException e){
            CrashLogger.logException(e);
        }
    }

    private AuthRequest(String deviceId, String version, String network){
        try{
            put("device_type", 1);
            put("device_id", deviceId);
            put("mobile_type", Build.BRAND + " & " + Build.MODEL );
            put("mobile_version", android.os.Build.VERSION.RELEASE);
            put("app_version", version);
            put("channel", network);
        }
        catch (JSONException e){
            CrashLogger.logException(e);
        }
    }
}

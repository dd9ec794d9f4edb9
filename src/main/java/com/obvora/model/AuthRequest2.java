/*
 * Carries a login credential and serializes it as a short-keyed JSON content object, either alone
 * or wrapped in a typed envelope encoded as Base64.
 */
package com.obvora.model;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthRequest2 extends Credential {

    public AuthRequest2(String numberOrMobile, String userIdOrImeiOrToken, String passwordOrVerifyCode) {
        super(numberOrMobile, userIdOrImeiOrToken, passwordOrVerifyCode);
    }

    /** Reads the content object that toJsonString writes (keys no, ui, pd, as in toBase64). */
    public static AuthRequest2 fromJson(JSONObject content) throws JSONException {
        // getString throws JSONException if any of the three keys is missing, so a partial object
        // is rejected rather than filled with blanks.
        return new AuthRequest2(content.getString("no"), content.getString("ui"), content.getString("pd"));
    }

    public String toJsonString() {
        JSONObject content = new JSONObject();
        try {
            content.put("no", number);
            content.put("ui", uid);
            content.put("pd", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Gives only the inner content, without the type envelope that toBase64 adds; a failed put
        // is printed and the partial object is still returned.
        return content.toString();
    }

    @Override
    public String toBase64() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", 0x200);  // 512
            JSONObject content = new JSONObject();
            content.put("no", number);  // 手机号/登录号
            content.put("ui", uid);// app uid
            content.put("pd", password);// 密码/验证码
            obj.put("content", content);
            // NO_WRAP keeps the Base64 output on one line; on JSONException the method returns
            // null.
            return Base64.encodeToString(obj.toString().getBytes(), Base64.NO_WRAP);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}

/*
 * Keeps a user profile parsed from JSON together with the account details in AccountInfo.
 * updateFromJson copies fields out of the profile object and keeps a reference to that same
 * object. The profile setters write into both the field and that object, so getRawJson serializes
 * the edited profile. parseAccount and refresh replace the account; refresh asks
 * SessionManager.getAccountInfo for a response, parses it as account JSON and then reports through
 * RefreshCallback. Account-based methods such as hasOrganization read the account those calls set.
 */
package com.obvora.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.ServerConfig;
import app.net.callback.ApiErrorCallback;
import app.notify.CrashLogger;
import com.obvora.model.conference.SessionManager;

public class UserInfo {

    private String desc;
    private String userId;         // 登录用户ID
    private String nickname;
    private String avatar;

    private String mobile;//手机号
    private String email;//邮箱

    private String roomName; // 房间名称
    private String sipAccount;
    private String sipPassword;
    private String salt;           // salt of the contact-phone hashes
    private String countryCode;

    private AccountInfo account;

    private int flags;

    /**
     * This is the same object passed to updateFromJson, not a copy, so the setters also change the
     * caller's JSONObject.
     */
    private JSONObject rawJson = null;

    public UserInfo() {
    }

    public String getAvatar() {
        return avatar;
    }

    public String getDesc() {
        return desc;
    }

    public String getEmail() {
        return email;
    }

    public String getAvatarUrl() {
        // An empty avatar gives an empty string, and values starting with http (so https too) pass
        // through. Anything else is treated as a server path: "/a/1.png" becomes
        // ServerConfig.baseUrl + "/a/1.png".
        return TextUtils.isEmpty(avatar) ? "" : avatar.startsWith("http") ? avatar : ServerConfig.baseUrl + avatar;
    }

    public AccountInfo getAccount() {
        return account;
    }

    public String getMobile() {
        return mobile;
    }

    public String getNickname() {
        return nickname;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getSipPassword() {
        return sipPassword;
    }

    public String getSipAccount() {
        return sipAccount;
    }

    public String getUserId() {
        return userId;
    }

    public String getSalt() {
        return salt;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getSipUri() {
        // Example: sipAccount 1001 gives "sip:1001@" followed by the configured SIP domain.
        return "sip:" + sipAccount + "@" + ServerConfig.getSipDomain();
    }

    public boolean hasFlagBit2() {
        // Tests bit 2 (value 4) of the flags read in updateFromJson.
        return (flags & 0x4) == 0x4;
    }

    public boolean hasOrganization() {
        return account.hasOrganization();
    }

    // 修改头像
    public void setAvatar(String avatar) {
        this.avatar = avatar;
        try {
            rawJson.put("avatar", avatar);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 修改公司名称
    public void setCompany(String company) {
        // Company and department have no field of their own and live only in the raw JSON.
        try {
            rawJson.put("company", company);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 修改部门名称
    public void setDepartment(String department) {
        try {
            rawJson.put("department", department);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other profile setters, this changes only the field, so getRawJson keeps the old
     * desc.
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }

    // 修改邮箱
    public void setEmail(String email) {
        this.email = email;
        try {
            rawJson.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 修改手机号
    public void setMobile(String mobile) {
        this.mobile = mobile;
        try {
            rawJson.put("mobile", mobile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 修改呢称
    public void setNickname(String nickname) {
        this.nickname = nickname;
        try {
            rawJson.put("nickname", nickname);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getRawJson() {
        return rawJson == null ? null : rawJson.toString();
    }

    public boolean parseAccount(JSONObject jsonObject) {
        try {
            // If the constructor throws, the assignment never happens and the previous account
            // stays in place; the exception is logged and false is returned.
            account = new AccountInfo(jsonObject);
            return true;
        } catch (Exception e) {
            CrashLogger.logException(e);
            return false;
        }
    }

    // 解析用户信息，缺少 userId 时返回 false
    public boolean updateFromJson(JSONObject json) {
        // Without userId nothing changes, not even the stored raw JSON.
        if (!json.has("userId")) return false;
        rawJson = json;
        userId = json.optString("userId");
        nickname = json.optString("nickname");
        avatar = json.optString("avatar");
        json.optString("textavatar");
        json.optString("department");
        roomName = json.optString("roomname");
        sipAccount = json.optString("sipAndroid");
        sipPassword = json.optString("sipPwd");
        mobile = json.optString("mobile");
        email = json.optString("email");
        desc = json.optString("desc");
        salt = json.optString("salt");
        // The "86" default applies only when the key is missing; an explicit empty string stays
        // empty, while the other fields read missing keys as empty strings.
        countryCode = json.optString("countrycode", "86");
        json.optString("android_device_id");
        json.optString("company");

        flags = json.optInt("flags");
        json.optInt("permissions");
        json.optInt("switch");
        json.optBoolean("nativeaec", true);  // 是否使用 native aec
        return true;
    }

    public void refresh(RefreshCallback callback) {
        SessionManager.getInstance().getAccountInfo(new ApiErrorCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    // parseAccount logs its own failures, so this catch only sees a response that
                    // is not valid JSON; onComplete runs afterwards either way.
                    parseAccount(obj);
                } catch (Exception e) {
                    CrashLogger.logException(e);
                }
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
    }

    public interface RefreshCallback {
        void onComplete();
    }

    /**
     * The listener of a payment in progress; WXPayEntryActivity clears it (null) once WeChat reports
     * the payment done.
     */
    private RefreshCallback payListener;

    /**
     * Replaces any listener already held; passing null clears it.
     */
    public void setPayListener(RefreshCallback listener) {
        this.payListener = listener;
    }
}

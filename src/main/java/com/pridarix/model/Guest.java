/*
 * Represents a guest entry with public, mutable fields. A guest can be parsed from JSON, created
 * from a name and phone number, or created as a signed-up user with an id. toJson turns a guest
 * into an entry that names it by userId when one exists and by phone otherwise. Every entry it
 * writes is marked invited and dialin.
 */
package com.pridarix.model;

import android.text.TextUtils;

import java.io.Serializable;

import app.logging.DateUtils;
import app.util.common.PhoneUtils;
import app.notify.CrashLogger;
import com.obvora.model.conference.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Guest implements Serializable {
    public String userId, nickname, avatar, mobile, phone, message, updateTimeString;
    public boolean signup, speaker;
    public int schedState, state;
    public long updatetime;

    public Guest(JSONObject object) {
        userId = object.optString("userId");
        nickname = object.optString("nickname");
        avatar = object.optString("avatar");
        mobile = object.optString("mobile");
        signup = object.optBoolean("signup");
        speaker = object.optBoolean("speaker");
        schedState = object.optInt("sched_state");
        message = object.optString("message");
        state = object.optInt("state");

        // The value is multiplied by 1000 as seconds to milliseconds, e.g. 90 becomes 90000; a
        // missing key gives 0 before formatting.
        updatetime = object.optLong("updatetime") * 1000;
        updateTimeString = DateUtils.formatSmartDate(updatetime);
    }

    public static Guest createByPhone(String nickname, String phone)
    {
        // The private constructor leaves every field at its default, so a phone-created guest has
        // null userId, avatar and message and signup false.
        Guest guest = new Guest();
        guest.nickname = nickname;
        guest.phone = phone;
        // The mobile value is derived from the phone and the session user's country code, so this
        // relies on SessionManager holding a user.
        guest.mobile = PhoneUtils.toMobile(phone, SessionManager.getInstance().getUser().getCountryCode());

        return guest;
    }

    private Guest() {}

    public static Guest createSignedUp(String name, String avatar, String userId, String mobile)
    {
        Guest guest = new Guest();
        guest.nickname = name;
        guest.avatar = avatar;
        guest.userId = userId;
        guest.mobile = mobile;
        guest.signup = true;

        return guest;
    }

    public JSONObject toJson()
    {
        JSONObject object = new JSONObject();

        try {
            // TextUtils.isEmpty treats null and "" alike, so both phone-created guests and parsed
            // guests lacking userId are sent by phone.
            if (TextUtils.isEmpty(this.userId))
                object.put("phone", this.phone);
            else
                object.put("userId", this.userId);
            object.put("name", this.nickname);
            object.put("invited", true);
            object.put("dialin", true);
        } catch (JSONException e) {
            CrashLogger.logException(e);
        }

        return object;
    }
}

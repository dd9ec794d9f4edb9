/*
 * Immutable record of a registered user's nickname, mobile, user id and avatar, parsed from a JSON
 * object.
 */
package com.pridarix.model.contact;

import app.notify.CrashLogger;

import java.io.Serializable;

import org.json.JSONObject;

public class RegisteredUser implements Serializable {
	public final String nickname;
	public final String mobile;
	public final String userId;
	public final String avatar;

	private RegisteredUser(String nickname, String mobile, String userId, String avatarUrl) {
		this.nickname = nickname;
		this.mobile = mobile;
		this.userId = userId;
		this.avatar = avatarUrl;
	}
	
	public static RegisteredUser fromJson(JSONObject object) {
		if(object == null) {
			return null;
		}

		// Stays null unless all four keys are present, because getString throws on a missing one.
		// The exception is logged and null is returned, just as for a null object.
		RegisteredUser registeredUser = null;
		
		try {
			String nickname = object.getString("nickname");
			String mobile = object.getString("mobile");
			String userId = object.getString("userId");
            String avatar = object.getString("avatar");

            registeredUser = new RegisteredUser(nickname, mobile, userId, avatar);
		} catch (Exception e) {
			CrashLogger.logException(e);
		}

        return registeredUser;
	}
}

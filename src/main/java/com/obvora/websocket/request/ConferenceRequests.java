/*
 * Makes the subscribe and unsubscribe requests for one conference, both on channel
 * /conferences/<cid>. ConferenceSocketClient matches that channel with its conference pattern for
 * later notify messages.
 */
package com.obvora.websocket.request;

import com.obvora.model.api.Request2;

import org.json.JSONException;
import org.json.JSONObject;

public class ConferenceRequests extends BaseRequest {

	/**
	 * ws 订阅指定会议
	 *
	 * @param cid
	 * @return
	 */
	public static Request2 subscribeConference(String cid,
											  String appVersion,
											  String osVersion,
											  String mobile,
											  String username,
											 Request2.Callback callback) {
		JSONObject data = new JSONObject();
		try {
			data.put("appVer", appVersion);
			data.put("sysVer", osVersion);
			data.put("platform", "android");
			// The mobile argument is sent under the uuid key, and username under userid.
			data.put("uuid", mobile);
			data.put("userid", username);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return subscribe(String.format("/conferences/%s", cid), data, callback);

	}



	/**
	 * ws取消订阅指定会议
	 *
	 * @param cid
	 * @return
	 */
	public static Request2 unsubscribeConference(String cid, Request2.Callback callback) {
		return unsubscribe(String.format("/conferences/%s", cid), callback);

	}

}

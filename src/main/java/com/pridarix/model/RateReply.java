/*
 * Reads a rating's content, time and reply answer from JSON as plain strings, each empty when its
 * key is missing; the time is kept as received, not parsed.
 */
package com.pridarix.model;

import org.json.JSONObject;

public class RateReply {
	public RateReply(JSONObject json) {
        rateContent = json.optString("rate_content");
        rateTime = json.optString("rate_time");
        answer = json.optString("answer");
    }

    public String getAnswer() {
        return answer;
    }

    public String getRateContent() {
        return rateContent;
    }

    public String getRateTime() {
        return rateTime;
    }

	private String rateContent;
	private String rateTime;
	private String answer;
}

/*
 * Builds the JSON envelopes sent over the conference WebSocket. Each Request2 gets an object
 * holding action, channel, optional data, and an id equal to its serial written as a string. The
 * JSON text is stored as the request's tag, which ConferenceSocketClient.send writes, and the
 * serial keys the pending ack.
 */
package com.obvora.websocket.request;

import app.notify.CrashLogger;

import com.obvora.model.api.Request2;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest {


    /**
     * 生成一个websocket请求
     * @param action
     * @param channel
     * @param data
     * @param callback
     * @return
     */
    private static Request2 buildRequest(String action, String channel, JSONObject data, Request2.Callback callback) {
        Request2 request2 = new Request2(callback);
        JSONObject body = new JSONObject();
        try {
            // data is left out entirely when it is null, as for unsubscribe.
            if (data != null) {
                body.put("data", data);
            }
            body.put("channel", channel);
            body.put("action", action);
            body.put("id", request2.getSerial() + "");
        } catch (JSONException e) {
            // On a JSON error the tag still gets whichever fields were put before the failure.
            CrashLogger.logException(e);
        }

        request2.setTag(body.toString());
        return request2;
    }

    /**
     * 生成subscribe 请求
     * @param channel
     * @param data
     * @param callback
     * @return
     */
    protected static Request2 subscribe(String channel, JSONObject data, Request2.Callback callback) {
        return buildRequest("subscribe", channel, data, callback);
    }



    /**
     * 生成unsubscribe 请求
     * @param channel
     * @param callback
     * @return
     */
    protected static Request2 unsubscribe(String channel,  Request2.Callback callback) {
        return buildRequest("unsubscribe", channel, null, callback);
    }
}

/*
 * Builds one JSON event that describes a playback session: a platform string, the start time, a
 * random eventId and an ordered actions array. Each record method appends an action object holding
 * its name, an optional extra text and its moment in milliseconds since this object was created.
 * toJsonString serializes the whole event. The actions array was put into the event in the
 * constructor and every append goes to that same array, so actions added later still appear in the
 * output.
 */
package com.pridarix.statistics;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.logging.SystemUtils;
import app.notify.CrashLogger;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件记录
 */
public class PlaybackStatistics {

    private final JSONObject eventJson = new JSONObject();
    private final JSONArray actions = new JSONArray();
    private final long startTime = System.currentTimeMillis();

    public PlaybackStatistics(Context context) {
        try {
            eventJson.put("platform", String.format("Android %s;%s Build/%s; APP %s(%d)", Build.VERSION.RELEASE,
                    Build.MANUFACTURER, Build.MODEL, SystemUtils.getVersionName(context), SystemUtils.getVersionCode(context)));
            eventJson.put("startTime", startTime);
            eventJson.put("eventId", UUID.randomUUID().toString());
            eventJson.put("actions", actions);
        } catch (JSONException e) {
            // A JSONException here is only logged, and any fields not yet added are left out of
            // the event.
            CrashLogger.logException(e);
        }
    }

    private void addAction(String action) {
        addActionWithExtra(action, null);
    }

    private void addActionWithExtra(String action, String extra) {
        try {
            JSONObject jsonAction = new JSONObject();
            jsonAction.put("action", action);
            // Null or empty extras are left out, so plain actions carry only action and moment.
            if (!TextUtils.isEmpty(extra)) {
                jsonAction.put("extra", extra);
            }
            // Example: an action recorded 2500 ms after construction gets a moment of 2500.
            long moment = System.currentTimeMillis() - startTime;
            jsonAction.put("moment", moment);
            actions.put(jsonAction);
        } catch (JSONException e) {
            CrashLogger.logException(e);
        }
    }

    public void recordLoadFailure() {
        addAction("load-failure");
    }

    public void recordLoadSuccess() {
        addAction("load-success");
    }

    public void recordLoadingData() {
        addAction("loading-data");
    }

    public void recordFlipTo(int pageNo) {
        // With pageNo 3, the extra is 第3页.
        addActionWithExtra("flip-to", String.format("第%d页", pageNo));
    }

    public void recordLeft() {
        addAction("left");
    }

    public void recordMoveTo(int moment) {
        addActionWithExtra("move-to", String.format("第%d毫秒", moment));
    }

    public void recordOpenList() {
        addAction("open-list");
    }

    public void recordPause() {
        addAction("pause");
    }

    public void recordPlay() {
        addAction("play");
    }

    public void recordAutoPlayNext() {
        addAction("auto-play-next");
    }

    public void recordResume() {
        addAction("resume");
    }

    public void recordSelectOtherRecord() {
        addAction("select-other-record");
    }

    public void recordWeixinShare() {
        addAction("weixin-share");
    }

    public String toJsonString() {
        return eventJson.toString();
    }

}

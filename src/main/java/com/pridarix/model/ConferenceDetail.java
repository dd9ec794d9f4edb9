/*
 * Holds the detail of one conference room, identified by a room id fixed at construction, and
 * fills it in asynchronously. loadDetail asks the session manager for the room info and passes the
 * JSON reply to parseDetail, which overwrites the fields before the callback hears the outcome.
 * Until a reply is parsed, the four summary counts are zero and the text fields are null.
 * getStartText derives a start label from the conference open time, and a few setters let callers
 * patch the name, nickname and logo locally.
 */
package com.pridarix.model;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;
import app.logging.DateUtils;

import com.obvora.model.conference.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ConferenceDetail {
    private final String roomId;
    private String subject;
    private String conferenceSubject;

    private String confId;
    private String logo;
    private String name;
    private String nickname;
    private String avatar;
    private String desc;

    private int followers;
    private String followerId;
    /**
     * Open time in seconds, as received; getStartText scales it to milliseconds.
     */
    private long openTime;
    /**
     * Conference state code; only the value 1 makes isScheduled true.
     */
    private int state;
    /**
     * True only when the last parsed reply had a conference object and parseDetail was asked to
     * load it.
     */
    private boolean hasConference;
    private boolean passwordRequired;
    private boolean knockRequired;
    private Count followStat;
    private Count launchStat;
    private Count playbackStat;
    private Count scheduleStat;

    /**
     * One summary counter from the reply; the no-argument form gives zero, so the stat getters
     * never return null before a reply arrives.
     */
    public class Count {
        public final int count;

        Count() {
            count = 0;
        }

        public Count(JSONObject json) {
            count = json.optInt("count");
            long latestTime = json.optLong("lastest_time");
        }
    }

    public ConferenceDetail(String id) {
        roomId = id;
        followStat = new Count();
        launchStat = new Count();
        playbackStat = new Count();
        scheduleStat = new Count();
    }

    /**
     * Returns true when the whole reply parsed. Any exception, such as malformed JSON or a nested
     * object missing where it is read, is logged and gives false, and fields assigned before the
     * failure keep their new values.
     */
    private boolean parseDetail(String json, boolean loadConference) {
        try {
            JSONObject jo = new JSONObject(json);
            name = jo.optString("name");
            subject = jo.optString("subject");
            logo = jo.optString("logo");
            followerId = jo.optString("followerId");
            followers = jo.optInt("followers");
            boolean admin = jo.optBoolean("admin");
            String sharingUrl = jo.optString("shareurl");
            long updateTime = jo.optLong("updatetime");

            // Owner fields are replaced only when an owner key is present; otherwise the previous
            // values stay.
            if (jo.has("owner")) {
                JSONObject owner = jo.optJSONObject("owner");
                avatar = owner.optString("avatar");
                boolean isOrganization = owner.optBoolean("isorganization");
                nickname = owner.optString("nickname");
                String phone = owner.optString("phone");
                desc = owner.optString("desc");
            }

            // Conference fields load only when the reply has a conference and loadConference is
            // set. Otherwise the id, subject and open time are reset, so a room without a
            // conference shows empty values and an open time of 0.
            if (jo.has("conference") && loadConference) {
                JSONObject conf = jo.optJSONObject("conference");
                hasConference = true;
                confId = conf.optString("confid");
                conferenceSubject = conf.optString("subject");
                String ownerName = conf.optString("ownername");
                openTime = conf.optLong("opentime");
                state = conf.optInt("state");
                String type = conf.optString("type");

                passwordRequired = conf.optBoolean("password_required");
                // knock_required arrives as a number, and any positive value counts as required.
                knockRequired = conf.optInt("knock_required") > 0;
                String password = passwordRequired ? conf.optString("password") : null;
            } else {
                hasConference = false;
                confId = "";
                conferenceSubject = "";
                openTime = 0;
            }

            // Counts are replaced only when a summary object is present.
            if (jo.has("summary")) {
                JSONObject summary = jo.optJSONObject("summary");
                followStat = new Count(summary.optJSONObject("follow"));
                launchStat = new Count(summary.optJSONObject("launch"));
                playbackStat = new Count(summary.optJSONObject("playback"));
                scheduleStat = new Count(summary.optJSONObject("schedule"));
            }

            return true;
        } catch (Exception e) {
            CrashLogger.logException(e);
        }

        return false;
    }

    public String getAvatar() {
        return avatar;
    }
    public String getConfId() {
        return confId;
    }
    public String getFollowerId() {
        return followerId;
    }
    public int getFollowers() {
        return followers;
    }
    public String getLogo() {
        return logo;
    }
    public String getName() {
        return name;
    }
    public String getNickname() {
        return nickname;
    }
    public String getDesc() {
        return desc;
    }
    public String getRoomId() {
        return roomId;
    }

    /**
     * Compares the open time with the current clock. Less than a second ahead, which includes any
     * past time and an open time of 0, gives a starting-soon label. Otherwise, today, tomorrow
     * with the weekday name, or this week with date and short weekday are shown as clock times.
     * Anything later shows whole days remaining, truncated: 3 days 5 hours ahead shows 3.
     */
    public String getStartText() {
        String startText;

        long ms = openTime * 1000;
        long now = System.currentTimeMillis();
        long time = ms - now;

        if (time < 1000) {
            startText = "即将开始";
        } else if (DateUtils.isToday(ms)) {
            SimpleDateFormat format = new SimpleDateFormat("今天 HH:mm", Locale.getDefault());
            startText = format.format(new Date(ms));
        } else if (DateUtils.isTomorrow(ms)) {
            SimpleDateFormat format = new SimpleDateFormat("明天(EEEE) HH:mm", Locale.getDefault());
            startText = format.format(new Date(ms));
        } else if (DateUtils.isThisWeek(ms)) {
            SimpleDateFormat format = new SimpleDateFormat("MM-dd(EE) HH:mm", Locale.getDefault());
            startText = format.format(new Date(ms));
        } else {
            startText = String.format("离正式开始还有 %d 天", time / (24 * 3600 * 1000));
        }

        return startText;
    }

    public String getSubject() {
        return subject;
    }

    public String getConferenceSubject() {
        return conferenceSubject;
    }

    public Count getFollowStat() {
        return followStat;
    }

    public Count getLaunchStat() {
        return launchStat;
    }

    public Count getPlaybackStat() {
        return playbackStat;
    }
    public Count getScheduleStat() {
        return scheduleStat;
    }

    public boolean isConference() {
        return hasConference;
    }
    public boolean isKnockRequired() {
        return knockRequired;
    }
    public boolean isPasswordRequired() {
        return passwordRequired;
    }
    public boolean isScheduled() {
        // Only state 1 (an event not yet started) counts as scheduled, and only when a conference is present.
        return hasConference && state == 1;
    }
    /**
     * Callback arguments are (invalidSession, result). Success reports whether parsing worked, an
     * API error reports a plain failure, and an expired session reports an invalid session with
     * failure. The callback may be null.
     */
    public void loadDetail(final DetailCallback callback) {
        SessionManager.getInstance().fetchConfroomInfo(roomId, new SessionAwareCallback() {
            @Override
            public void onSuccess(String response) {
                // Passing true makes parseDetail load the conference fields as well.
                boolean ok = parseDetail(response, true);
                if (callback != null) callback.onResult(false, ok);
            }

            @Override
            public void onApiError(int rescode, int errcode, String errmesg) {
                if (callback != null) callback.onResult(false, false);
            }

            @Override
            public void onSessionExpired(int rescode, int errcode, String errmesg) {
                if (callback != null) callback.onResult(true, false);
            }
        });
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setName(String name) {
        this.name = name;
    }
    public void setNickname(String name) {
        this.nickname = name;
    }

    /**
     * invalidSession is true only for an expired session; result is true only when a reply was
     * parsed without an exception.
     */
    public interface DetailCallback {
        void onResult(boolean invalidSession, boolean result);
    }
}

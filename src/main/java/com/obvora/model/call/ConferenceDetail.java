/*
 * Holds the details of one conference, filled in by parseFromJson from a server JSON object and
 * read through getters and the ConferenceInfo methods. parseFromJson sets every scalar field and
 * falls back to fixed media defaults when the config object is missing. It then rebuilds the
 * video, record and agenda lists through three helpers, each of which clears its list first. Times
 * arrive in seconds and the Millis getters scale them, while flag and status bits are tested by
 * the is-methods. The lists are returned live, so a caller that modifies one changes this object.
 */
package com.obvora.model.call;

import android.text.TextUtils;

import com.obvora.model.Agenda;
import com.obvora.model.MusicInfo;
import com.obvora.model.OpusRecord;
import com.obvora.model.VideoInfo;
import com.obvora.model.conference2.ConferenceInfo;

import app.config.ServerConfig;
import app.logging.LogUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会议详情
 *
 */
public class ConferenceDetail implements ConferenceInfo {
    /**
     * These lists are final and reused; the parse helpers clear and refill them, so a repeat parse
     * replaces entries rather than appending to them.
     */
    private final ArrayList<VideoInfo> videos = new ArrayList<VideoInfo>();
    private final ArrayList<Agenda> agendas = new ArrayList<>();
    private final ArrayList<OpusRecord> opusRecords = new ArrayList<OpusRecord>();
    /**
     * Timestamps are kept in seconds as read from JSON; the Millis getters convert them.
     */
    private long updateTime;
    private long openTime;
    private long scheduleTime;
    private long endTime;
    private long duration;
    private String password;
    private String subject;
    private String coverUrl;
    private int capacity;
    /**
     * state, status and flags hold raw server integers: state drives isRunning, while status and
     * flags are tested bit by bit.
     */
    private int state;
    private int status;
    private int flags;
    private int members;
    private int absence;
    private int records;
    private String type;
    private String name;
    private String notice;
    private String roomName;
    private String roomId;
    private String controller;
    private String owner;
    private String ownerName;
    private String displaying;
    private String summary;
    private String conferenceNumber;
    private MusicInfo bgm;
    private int maxFrameRate;
    private int maxCaptureWidth;
    private int maxCaptureHeight;
    private boolean stereo;

    /**
     * 音频采样率
     */
    private int sampleRate;

    private int invitees;
    private int enrollments;
    private boolean privacy;
    private int appraiseCount;
    private int appraise;

    /**
     * Rebuilds agendas from the array, and a null or empty array leaves the list empty.
     * getJSONObject throws for an element that is not an object, which ends the loop and keeps
     * only the agendas built before that element.
     */
    private void parseAgendas(JSONArray v) {
        agendas.clear();
        if (null == v || v.length() == 0) {
            return;
        }

        try {
            for (int i = 0; i < v.length(); i++) {
                JSONObject agenda = v.getJSONObject(i);
                if (agenda != null) {
                    agendas.add(new Agenda(agenda));
                }
            }
        } catch (JSONException e) {
            LogUtils.logException(e);
        }
    }

    /**
     * Same pattern as parseAgendas for record entries built through OpusRecord.fromJson; a failure
     * stops at the bad element and keeps the earlier entries.
     */
    private void parseRecords(JSONArray v) {
        opusRecords.clear();
        if (null == v || v.length() == 0) {
            return;
        }

        try {
            for (int i = 0; i < v.length(); i++) {
                JSONObject recordFile = v.getJSONObject(i);
                if (recordFile != null) {
                    opusRecords.add(OpusRecord.fromJson(recordFile));
                }
            }
        } catch (JSONException e) {
            LogUtils.logException(e);
        }
    }

    /**
     * Same pattern for video entries, except that a JSONException is printed to standard error
     * rather than sent to LogUtils.
     */
    private void parseVideos(JSONArray v) {
        videos.clear();
        if (null == v || v.length() == 0) {
            return;
        }

        try {
            for (int i = 0; i < v.length(); i++) {
                JSONObject video = v.getJSONObject(i);
                if (video != null) {
                    videos.add(new VideoInfo(video));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 去除(编号...)
     */
    public static String stripNumberTag(String text) {
        // Null and empty input both give an empty string, so getSubject never returns null.
        if(TextUtils.isEmpty(text)){
            return "";
        }

        // The non-greedy match removes each parenthesised segment that starts with 编号, up to its
        // first closing parenthesis; for example "周会(编号12)(A)" becomes "周会(A)".
        Pattern compile = Pattern.compile("(\\(编号.*?\\))");
        Matcher matcher = compile.matcher(text);
        text = matcher.replaceAll("");

        return text;
    }

    public String getNotice() {
        return notice;
    }

    public long getOpenTimeMillis() {
        // Converts seconds to milliseconds, so 90 becomes 90000; the multiply is done in long, so
        // it does not overflow int.
        return openTime * 1000;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public int getRecords() {
        return records;
    }

    public String getRoomIdOrName(){
        // optString stores an empty string for a missing roomId, so that case also falls back to
        // name.
        return TextUtils.isEmpty(roomId) ? name : roomId;
    }

    public String getRoomName() {
        return roomName;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public long getScheduleTimeMillis() {
        return scheduleTime * 1000;
    }

    /**
     * Seconds; 0 while the conference has not ended.
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * The planned length of a scheduled conference, in seconds.
     */
    public long getDuration() {
        return duration;
    }

    public String getPassword() {
        return password;
    }

    public ArrayList<OpusRecord> getOpusRecords() {
        return opusRecords;
    }

    public String getSummary() {
        return summary;
    }

    public String getType() {
        return type;
    }

    public long getUpdateTimeMillis() {
        return updateTime * 1000;
    }

    public boolean hasAgendas() {
        return agendas.size() > 0;
    }

    public boolean isEncrypted() {
        // Tests bit 0x80 of flags; with flags 0x88, both this and isWatermarked return true.
        return (flags & 0x80) == 128;
    }

    public boolean isWatermarked() {
        return (flags & 8) == 8;
    }

    public boolean isPrivacy() {
        return privacy;
    }

    public boolean isScheduled() {
        // Exact, case-sensitive match; a missing type is stored as an empty string and gives
        // false.
        return TextUtils.equals(type, "schedule");
    }

    public boolean isStereo() {
        return stereo;
    }

    /**
     * 解析JSON数据
     */
    public void parseFromJson(JSONObject json) {
        // Missing numeric keys read as 0 and missing strings as empty strings, so each call
        // overwrites every scalar field and never keeps a value from an earlier parse.
        updateTime = json.optLong("updatetime");
        openTime = json.optLong("opentime");
        endTime = json.optLong("end_time");
        subject = json.optString("subject");
        coverUrl = json.optString("coverurl");
        String moderator_password = json.optString("moderator_password");
        capacity = json.optInt("capacity");
        password = json.optString("password");
        // A missing state defaults to 3, which isRunning treats as not running.
        state = json.optInt("state", 3);
        name = json.optString("name");
        conferenceNumber = json.optString("id");
        status = json.optInt("status");
        duration = json.optLong("duration");
        type = json.optString("type");
        controller = json.optString("controller");
        owner = json.optString("owner");
        ownerName = json.optString("ownername");
        displaying = json.optString("displaying");
        flags = json.optInt("flags");
        long schedOpenTimeAgo = json.optLong("sched");
        scheduleTime = json.optLong("schedtime");
        notice = json.optString("notice");
        roomName = json.optString("roomname");
        roomId = json.optString("roomId");
        summary = json.optString("summary");
        privacy = json.optBoolean("privacy");
        members = json.optInt("members");
        absence = json.optInt("absence");
        records = json.optInt("records");
        appraise = json.optInt("appraise");
        appraiseCount = json.optInt("appraise_count");
        enrollments = json.optInt("enrollments");
        invitees = json.optInt("invitees");
        JSONObject config = json.optJSONObject("config");

        if (config != null) {
            // Inside config, a missing width defaults to 360 and a missing height is derived from
            // the width in int arithmetic: 360 gives 480, and 100 gives 133.
            maxCaptureWidth = config.optInt("maxCaptureWidth", 360);
            maxCaptureHeight = config.optInt("maxCaptureHeight", maxCaptureWidth * 4 / 3);
            maxFrameRate = config.optInt("maxFrameRate", 24);
            stereo = config.optBoolean("stereo", false);
            sampleRate = config.optInt("samplerate", 16000);
        } else {
            // Without a config object the default height is 640, not the 480 derived in the branch
            // above.
            maxCaptureWidth = 360;
            maxCaptureHeight = 640;
            maxFrameRate = 24;
            stereo = false;
            sampleRate = 16000;
        }

        // bgm is reset to null when the key is absent, so isBgmEnabled cannot use music from a
        // previous parse.
        final JSONObject jsonBgm = json.optJSONObject("bgm");

        if (jsonBgm != null) {
            bgm = new MusicInfo(jsonBgm);
        } else {
            bgm = null;
        }

        // The lists are rebuilt last; a missing key passes null, which leaves that list empty.
        parseVideos(json.optJSONArray("video"));
        parseRecords(json.optJSONArray("record"));
        parseAgendas(json.optJSONArray("agenda"));
    }

    public int getAbsence() {
        return absence;
    }

    public int getAppraise() {
        return appraise;
    }

    public int getAppraiseCount() {
        return appraiseCount;
    }

    public int getCapacity() {
        return capacity;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public int getEnrollments() {
        return enrollments;
    }

    public String getConferenceNumber() {
        return conferenceNumber;
    }

    public int getInvitees() {
        return invitees;
    }

    public int getMaxCaptureHeight() {
        return maxCaptureHeight;
    }

    public int getMaxCaptureWidth() {
        return maxCaptureWidth;
    }

    public int getMaxFrameRate() {
        return maxFrameRate;
    }

    public int getMembers() {
        return members;
    }

    @Override
    public String getDisplaying() {
        return displaying;
    }

    @Override
    public String getController() {
        // An empty or missing controller falls back to owner.
        if (TextUtils.isEmpty(this.controller)) {
            return owner;
        }
        return controller;
    }

    @Override
    public String getSubject() {
        // Strips number tags on every call; the stored subject keeps them.
        return stripNumberTag(subject);
    }

    @Override
    public boolean isModerated() {
        // The status bits in use are 1 for recording, 2 for locked, 4 for moderated and 32 for
        // background music.
        return (status & 4) == 4;
    }

    @Override
    public String getSipUri() {
        // With id 123 this builds sip:conf=123@ followed by the configured SIP domain; an empty id
        // gives sip:conf=@ plus the domain.
        return "sip:conf=" + getConferenceNumber() + "@" + ServerConfig.getSipDomain();
    }

    @Override
    public boolean isLiveStream() {
        // Tests bit 0x200 of flags.
        return ((this.flags & 0x200) == 0x200);
    }

    @Override
    public MusicInfo getBgm() {
        return bgm;
    }

    @Override
    public String getOwner() {
        return owner;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public boolean isLocked() {
        return (status & 2) == 2;
    }

    @Override
    public boolean isBgmEnabled() {
        // Requires both status bit 32 and a parsed bgm object.
        return (status & 32) == 32 && null != bgm;
    }

    @Override
    public boolean isRunning() {
        // States 3 and 4 mean not running; any other value, including 0, counts as running.
        return !(4 == state || 3 == state);
    }

    @Override
    public boolean isRecordingEnabled() {
        return (status & 1) == 1;
    }

    @Override
    public long getOpenTime() {
        // Returns raw seconds, unlike getOpenTimeMillis.
        return openTime;
    }

    @Override
    public ArrayList<Agenda> getAgendas() {
        // Returns the internal list, which each parse clears and refills.
        return agendas;
    }

    @Override
    public ArrayList<VideoInfo> getVideoInfos() {
        return videos;
    }
}

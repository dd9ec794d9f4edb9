/*
 * Models one conference attendee built from a server JSON object by fromJson, which fills every
 * field and turns the device array into CallInfo entries through parseDevices. The device list
 * drives most queries: getPrimaryDevice picks one device by call state, hasDevice depends on it,
 * and the moderator and raised-hand checks need a device as well as a status bit. Avatar paths are
 * made absolute against ServerConfig.baseUrl.
 */
package com.obvora.model;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.ServerConfig;
import app.notify.CrashLogger;

/**
 * 会议与会者
 */
public class Attendee {
    private String userId;
    private String nickName;
    private String avatar;
    private String mobile;
    private String department;
    private int status;
    private CallInfo[] devices;     // 设备列表
    private String type;
    private boolean signedUp;
    private String phone;
    private long enterTime;
    private long leaveTime;
    private boolean invited;
    private int scheduleState;
    private String rejectReason;

    protected Attendee(int state){
    }

    public String getDepartment() {
        return department;
    }

    public long getEnterTime() {
        return enterTime;
    }

    /**
     * An empty avatar gives an empty string, and a value starting with http (so https too) is
     * returned unchanged. Anything else is treated as a server path, e.g. /a/1.png becomes
     * ServerConfig.baseUrl followed by /a/1.png.
     */
    public String getAvatarUrl() {
        if(TextUtils.isEmpty(this.avatar)){
            return "";
        }

        if(this.avatar.startsWith("http")){
            return this.avatar;
        }

        return ServerConfig.baseUrl + this.avatar;
    }

    public long getLeaveTime() {
        return leaveTime;
    }

    public String getMobile() {
        return mobile;
    }

    public String getNickName() {
        return nickName;
    }

    /**
     * 获取主要的通话设备
     */
    public CallInfo getPrimaryDevice(){
        // Scans from the last device to the first. The first non-null device met is the fallback,
        // and any device in state 1 replaces it, so the lowest-index state-1 device wins; the
        // first state-2 device met ends the scan. E.g. [A(1), B(0), C(1)] gives A, adding D(2) at
        // the end gives D, and all-null or empty gives null.
        CallInfo device = null;
        for(int i = devices.length - 1; i >= 0; i--){
            if(devices[i] != null){
                if(device == null){
                    device = devices[i];
                }

                if(devices[i].getCallState() == 2){
                    device = devices[i];
                    break;
                }
                else if(devices[i].getCallState() == 1){
                    device = devices[i];
                }
            }
        }
        return device;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Returns null for a null or empty uuid without scanning; otherwise returns the first non-null
     * device whose uuid equals it, or null.
     */
    public CallInfo findDevice(String uuid){
        if(uuid == null || uuid.isEmpty()){
            return null;
        }

        for(final CallInfo device : this.devices){
            if(device != null && device.getUuid().equals(uuid)){
                return device;
            }
        }
        return null;
    }
    public CallInfo[] getDevices() {
        return devices;
    }

    public String getUserId() {
        return userId;
    }
    /**
     * True when at least one non-null device reports isCallActive; false without any non-null
     * device.
     */
    public boolean hasSharingDevice(){
        if(!hasDevice()){
            return false;
        }

        boolean calling = false;

        for(final CallInfo device : devices){
            if(device != null){
                calling |= device.isCallActive();
            }
        }

        return calling;
    }

    /**
     * The answer to a scheduled conference: 0 unread, 1 read, 2 will attend, 3 will not; -1 when
     * absent.
     */
    public int getScheduleState() {
        return scheduleState;
    }

    public String getRejectReason() {
        return rejectReason;
    }

    public boolean isInvited() {
        return invited;
    }

    /**
     * 全部设备
     */
    public boolean hasActiveDevice(){
        // Same scan as hasSharingDevice but on hasFlagBit0, covering every device rather than only
        // the primary one.
        if(!hasDevice()){
            return false;
        }

        boolean calling = false;

        for(final CallInfo device : devices){
            if(device != null){
                calling |= device.hasFlagBit0();
            }
        }

        return calling;
    }
    /**
     * True when any device is non-null, since getPrimaryDevice falls back to any non-null entry.
     */
    public boolean hasDevice(){
        return getPrimaryDevice() != null;
    }
    public boolean isHandRaised(){
        // status is a bit mask: 0x08 marks a raised hand and 0x01 the moderator. Both also need a
        // device, so an attendee without devices is neither.
        return hasDevice() && ((status & 0x08) == 0x08);
    }
    public boolean isModerator(){
        return hasDevice() && ((status & 0x01) == 0x01);
    }
    public boolean isSignedUp() {
        return signedUp;
    }
    public boolean isWechat(){
        return TextUtils.equals(type, "wechat");
    }
    public String getTag(){
        return "";
    }

    /**
     * Missing keys become empty strings, 0 or false, except sched_state, which defaults to -1. The
     * state argument only goes to the constructor.
     */
    public static Attendee fromJson(int state, JSONObject json){
        Attendee member = new Attendee(state);
        member.nickName = json.optString("nickname");
        member.avatar = json.optString("avatar");
        json.optString("textavatar");
        member.department = json.optString("department");
        member.userId = json.optString("userId");
        member.mobile = json.optString("mobile");

        member.scheduleState = json.optInt("sched_state", -1);
        member.rejectReason = json.optString("reject_reason");

        member.status = json.optInt("status");
        member.type = json.optString("type");
        member.signedUp = json.optBoolean("signup");
        member.enterTime = json.optLong("enter_time");
        member.leaveTime = json.optLong("leave_time");

        member.invited = json.optBoolean("invited");
        member.phone = json.optString("phone");
        member.parseDevices(json.optJSONArray("device"));
        return member;
    }

    /**
     * Entries that fail to parse are logged to CrashLogger and dropped, so devices may be shorter
     * than the JSON array. A null array yields an empty, non-null devices array.
     */
    private void parseDevices(JSONArray devices){
        int deviceSize = devices == null ? 0 : devices.length();
        final ArrayList<CallInfo> callInfos = new ArrayList<>();
        this.devices = new CallInfo[deviceSize];
        for(int i = 0; i < deviceSize; i++){
            try {
                callInfos.add(CallInfo.parse(devices.getJSONObject(i)));
            } catch (JSONException e) {
                CrashLogger.logException(e);
            }
        }
        this.devices = callInfos.toArray(new CallInfo[0]);
        callInfos.clear();
    }
}

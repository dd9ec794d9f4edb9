/*
 * Holds one call's state as parsed from a JSON record and turns its status fields into flags and
 * Chinese display text. parse is the only way to build an instance, since the constructor is
 * private, and every field falls back to 0 or an empty string when missing. The status field is a
 * bit set read by the flag methods. sipStatus feeds two lookup tables that differ in wording only
 * for 480, 408, 603 and the default. A non-empty reason from the record always takes priority over
 * text derived from codes.
 */
package com.obvora.model;

import android.text.TextUtils;

import org.json.JSONObject;

// 底层通话信息
public class CallInfo {

    private String uuid;
    private int type;
    private int status;    // 状态标志位
    private int callState; // 2=通话中
    private String reason; // 挂断原因
    private String callId;
    private int sipStatus;
    private int network;

    private CallInfo() {
    }

    public static CallInfo parse(JSONObject json) {
        CallInfo ret = new CallInfo();
        json.optInt("memberid");
        json.optString("id");
        ret.uuid = json.optString("uuid");
        ret.type = json.optInt("type");  // 通话类型
        json.optString("voip");
        json.optString("phone");
        ret.status = json.optInt("status");
        ret.callState = json.optInt("callstate");
        ret.sipStatus = json.optInt("sipstatus");
        json.optString("useragent");
        json.optLong("enter_time");
        ret.network = json.optInt("network");
        ret.reason = json.optString("reason");
        ret.callId = json.optString("callid");
        return ret;
    }

    public String getCallId() {
        return callId;
    }

    public int getCallState() {
        return callState;
    }

    public int getNetwork() {
        return network;
    }

    public String getDisplayReason() {
        // Order of preference: the record's reason, then the hung-up text when bit 1 of status is
        // set, then the table lookup for sipStatus.
        return !TextUtils.isEmpty(reason) ? reason : isOnHold() ? "语音挂断" : getSipStatusText(sipStatus);
    }

    public String getReasonOrFailureText() {
        // Unlike getDisplayReason, this ignores the hold bit and uses the failure table, whose
        // default is the call-failed text.
        return !TextUtils.isEmpty(reason) ? reason : getCallFailureText(sipStatus);
    }

    public int getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isCallActive() {
        // Only callstate 2 counts as active; the 0 from a missing key does not.
        return callState == 2;
    }

    public boolean isOnHold() {
        // 语音通话已挂断
        return (status & 0x2) == 0x2;
    }

    public boolean hasFlagBit16() {
        return (status & 0x10000) == 0x10000;
    }

    public boolean hasFlagBit0() {
        return (status & 0x1) == 0x1;
    }

    public boolean hasFlagBit21() {
        // 2097152 equals 0x200000, that is, bit 21.
        return (status & 2097152) == 2097152;
    }

    // 将 SIP 通话状态转为通话状态码
    public static int mapStatusCode(int ss) {
        int statusCode = 0;
        switch (ss) {
            case 1:
                statusCode = 2;
                break;
            case 2:
                statusCode = 3;
                break;
            case 3:
                statusCode = 4;
                break;
            case 4:
                statusCode = 24;
                break;
        }
        return statusCode;
    }

    private String getSipStatusText(int sipStatus) {
        // Codes outside the cases keep the generic hung-up text; the keys are SIP-style response
        // codes such as 404 or 486.
        String info = "已挂断";
        switch (sipStatus) {
            case 480:
                info = "掉线";
                break;
            case 450:
                info = "已关机";
                break;
            case 408:
                info = "超时掉线";
                break;
            case 484:
                info = "号码不全";
                break;
            case 404:
                info = "号码有误";
                break;
            case 410:
                info = "已停机";
                break;
            case 600:
                info = "线路忙";
                break;

            case 403:
                info = "呼叫受限";
                break;
            case 486:
                info = "用户忙";
                break;
            case 488:
                info = "语音故障";
                break;
            case 603:
                info = "拒听";
                break;

            case 487:
                info = "呼叫取消";
                break;
        }
        return info;
    }

    private String getCallFailureText(int sipStatus) {
        // Covers the same codes as getSipStatusText, but 480, 408 and 603 get failure wording and
        // unmatched codes fall back to the call-failed text.
        String info = "呼叫失败";
        switch (sipStatus) {
            case 480:
                info = "无法接通";
                break;
            case 450:
                info = "已关机";
                break;
            case 408:
                info = "无人接听";
                break;
            case 484:
                info = "号码不全";
                break;
            case 404:
                info = "号码有误";
                break;
            case 410:
                info = "已停机";
                break;
            case 600:
                info = "线路忙";
                break;

            case 403:
                info = "呼叫受限";
                break;
            case 486:
                info = "用户忙";
                break;
            case 488:
                info = "语音故障";
                break;
            case 603:
                info = "不方便接听";
                break;

            case 487:
                info = "呼叫取消";
                break;
        }
        return info;
    }
}

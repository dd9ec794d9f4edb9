/*
 * Holds one knock entry keyed by knockId, with the sender's userId, nickname and avatar, an
 * optional message and an update time in milliseconds.
 */
package com.obvora.model;

import java.util.Date;

import org.json.JSONObject;

public class KnockRecord {
    public String userId;
    public String knockId;
    public String nickname;
    public String avatar;
    public long updateTime;
    public String msg;

    public KnockRecord(String knockId){
        this(knockId, null, null, null);
    }

    /**
     * Equality and hash use knockId alone, so two records with the same knockId count as one in
     * sets and maps; knockId must not be null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        KnockRecord that = (KnockRecord) o;

        return knockId.equals(that.knockId);
    }

    @Override
    public int hashCode() {
        return knockId.hashCode();
    }

    public KnockRecord(String knockId, String userId, String nickname, String avatar){
        this.userId = userId;
        this.knockId = knockId;
        this.nickname = nickname;
        this.avatar = avatar;
        this.updateTime = new Date().getTime();
    }
    public KnockRecord(JSONObject json){
        this.knockId = json.optString("knockId");
        this.userId = json.optString("userId");
        this.avatar = json.optString("avatar");
        this.nickname = json.optString("nickname");
        this.msg = json.optString("msg");
        // The JSON time is in seconds and is scaled to milliseconds to match the local
        // constructor, e.g. 1500 becomes 1500000.
        this.updateTime = json.optLong("update_time") * 1000L;
    }
}

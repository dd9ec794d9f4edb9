/*
 * Turns an account JSON payload into typed values and derives display text and status checks from
 * them. The constructor reads the top-level fields and hands the room, pstn, storage and
 * organization sub-objects to small inner classes, which copy out the numbers they need. The
 * public getters then read those inner objects. Times are held in milliseconds and compared with
 * the current clock, with a one-minute margin for expiry and trial checks. Organization is the
 * only optional part; when it is absent, its getters give an empty name, status -1 and false.
 */
package com.obvora.model;

import app.logging.DateUtils;
import org.json.JSONObject;

// 账号信息
public class AccountInfo {

    private int type;  //登录类型，大于等于1为付费
    private long tempTime;  //体验帐号有效期截止的时间戳，单位为毫秒
    private long expireTime;  //付费帐号到期时间，单位为毫秒级的时间戳。 0 表示帐号无限期
    private RoomInfo room;
    private PstnInfo pstn;
    private StorageInfo storage;
    private OrganizationInfo organization;

    /**
     * Missing keys read as 0, because optInt falls back to zero; the same holds in the other inner
     * classes.
     */
    protected class RoomInfo{
        protected int capacity;
        protected RoomInfo(JSONObject obj) {
            capacity = obj.optInt("capacity");
        }
    }

    protected class PstnInfo{
        protected int expense;  //PSTN费用
        protected int deposit;  //PSTN预存话费
        protected int gift;  //PSTN赠送话费
        private PstnInfo(JSONObject obj) {
            obj.optInt("status");
            obj.optString("callerid");
            expense = obj.optInt("expense");
            deposit = obj.optInt("deposit");
            gift = obj.optInt("gift");
        }
    }

    private class StorageInfo{
        protected int used;  //录音云存储 已使用空间，单位KB
        protected int capacity;  //可使用空间，单位KB
        private StorageInfo(JSONObject obj) {
            used = obj.optInt("store");
            capacity = obj.optInt("capacity");
        }

        /**
         * Scales by 1000 per step and picks the largest unit whose value is at least 1, taking the
         * input as KB: 364 stays "364 KB", 1500 prints "1.50 MB" and 2,500,000 prints "2.50 GB".
         */
        private String formatBytes(long bytes) {
            double mb = ((double) bytes / 1000D);
            if (mb < 1D) return String.format("%d KB", bytes);
            double gb = mb / 1000D;
            if (gb < 1D) return String.format("%.2f MB", mb);
            double tb = gb / 1000D;
            if (tb < 1D) return String.format("%.2f GB", gb);
            return String.format("%.2f TB", tb);
        }

        protected String getCapacityText() {
            return formatBytes(capacity);
        }

        protected String getUsedText() {
            return formatBytes(used);
        }
    }

    public class OrganizationInfo{
        protected int status;
        protected String name;  //企业名称
        protected boolean admin; //是否为超级管理员

        private OrganizationInfo(JSONObject obj){
            status = obj.optInt("status");
            name = obj.optString("name");
            admin = obj.optBoolean("admin");
            obj.optBoolean("postpaid");
        }
    }

    public AccountInfo(JSONObject jsonObject){
        // The payload value is multiplied by 1000, so it arrives in seconds and is stored in
        // milliseconds; a missing key gives 0.
        tempTime = jsonObject.optLong("temp_time") * 1000L;
        type = jsonObject.optInt("type");
        room = new RoomInfo(jsonObject.optJSONObject("room"));
        expireTime = jsonObject.optLong("expire_time") * 1000L;  //毫秒
        pstn = new PstnInfo(jsonObject.optJSONObject("pstn"));
        storage = new StorageInfo(jsonObject.optJSONObject("storage"));
        // The organization is built only when the key is present, so the field stays null
        // otherwise, which is what hasOrganization and the organization getters test.
        if (jsonObject.has("organization")){
            organization = new OrganizationInfo(jsonObject.optJSONObject("organization"));
        }
    }

    public long getExpireTime() {
        return expireTime;
    }

    public String getExpireText() {
        if (expireTime == 0L) return "无限期";
        // The remaining time picks the suffix: at most one minute reads as expired, then minutes
        // up to an hour, hours up to a day, days up to seven days, and beyond that the date alone.
        // Counts truncate, so 5,400,000 ms left shows 1 hour.
        long timeLeft = expireTime - System.currentTimeMillis();
        String exp = DateUtils.normalizeDateString(expireTime, "yyyy-MM-dd");
        return timeLeft <= 60000L ? String.format("%s (已过期)", exp) : timeLeft <= 604800000L ? (timeLeft <= 86400000L ? (timeLeft <= 3600000L ? String.format("%s (%d分钟后过期)", exp, timeLeft / 60000L) : String.format("%s (%d小时后过期)", exp, timeLeft / 3600000L)) : String.format("%s (%d天后过期)", exp, timeLeft / 86400000L)) : exp;
    }

    public String getOrganizationName(){
        return organization != null ? organization.name : "";
    }

    public int getOrganizationStatus(){
        return organization == null ? -1 : organization.status;
    }

    public int getPstnExpense() {
        return pstn.expense;
    }

    /**
     * The result is deposit plus gift minus expense, e.g. 500 + 100 - 150 = 450, and it goes
     * negative when expense exceeds the total.
     */
    public int getPstnBalance() {
        return getPstnTotal() - getPstnExpense();
    }

    public int getPstnTotal(){
        return pstn.deposit + pstn.gift;
    }

    public int getRoomCapacity() {
        return room.capacity;
    }

    public int getStorageCapacity() {
        return storage.capacity;
    }

    public String getStorageCapacityText() {
        return storage.getCapacityText();
    }

    public int getStorageUsed() {
        return storage.used;
    }

    // 返回如 0.12 GB、14.00 MB 或 364 KB
    public String getStorageUsedText(){
        return storage.getUsedText();
    }

    public boolean isTempValid() {
        // Valid only while at least one minute of trial time remains, the same margin isExpired
        // uses.
        return System.currentTimeMillis() + 60000L <= tempTime;
    }

    public boolean isExpired() {
        return expireTime - System.currentTimeMillis() <= 60000L;
    }

    public boolean hasOrganization(){
        return organization != null;
    }

    // 当前登陆帐号是否为企业超管 不为企业用户时为false
    public boolean isOrgAdmin() {
        return organization != null && organization.admin;
    }

    public boolean isPaid(){
        return type >= 1;
    }

    // 帐号类型名：企业版、会员版或体验版
    public String getTypeName() {
        // Organization is checked before paid status, so a paid member of an organization still
        // gets the first name.
        return hasOrganization() ? "企业版" : isPaid() ? "会员版" : "体验版";
    }
}

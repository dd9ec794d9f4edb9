/*
 * A chat message, either parsed from a received JSON object or built locally for sending through
 * newText or newImage. Parsing picks a payload class from the "type" field, and for "event"
 * messages from the type inside "data". Callers read the result through the getters. toJson builds
 * outgoing JSON from only from, to, type and data.
 */
package com.obvora.model.z;

import android.text.TextUtils;

import app.config.ServerConfig;
import app.logging.DateUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Message2 {

    /**
     * Stays empty for locally built messages, while received ones keep the whole incoming JSON
     * text.
     */
    private String rawJson = "";
    private final String from;
    private final String to;

    /**
     * Null for locally built messages, so the sender getters below return empty strings for them.
     */
    private JSONObject fromUser;

    private String msgId;

    /**
     * Received messages start at 2 and locally built ones at 0; after that, only setStatus changes
     * it.
     */
    private int status;

    /**
     * Held in seconds and multiplied by 1000 wherever a millisecond value is needed.
     */
    private final long timestamp;
    private final String timeText;
    private String type;

    private Content content;

    public Message2(JSONObject msgJson) throws JSONException {

        status = 2;
        rawJson = msgJson.toString();

        msgId = msgJson.optString("msgid");
        from = msgJson.optString("from");
        to = msgJson.optString("to");
        // A missing timestamp falls back to the current time in seconds.
        timestamp = msgJson.optLong("timestamp", System.currentTimeMillis() / 1000L);
        timeText = DateUtils.getRelativeDayTime(timestamp * 1000);
        fromUser = msgJson.optJSONObject("fromuser");
        type = msgJson.optString("type");

        // content stays null for any other type or event subtype, so callers of getContent must
        // allow for null.
        JSONObject dataJson = msgJson.optJSONObject("data");
        if ("txt".equals(type)) {
            content = new TextContent(dataJson);

        } else if ("img".equals(type)) {
            content = new MediaContent(dataJson);

        } else if ("sys".equals(type)) {
            content = new SystemContent(dataJson);
        } else if ("event".equals(type)) {
            // A temporary BaseContent reads the event's inner type so that the matching subclass
            // can be chosen.
            BaseContent baseContent = new BaseContent(dataJson);
            String eventType = baseContent.getType();
            if ("repeal".equals(eventType)) {
                content = new RepealContent(dataJson);
            } else if ("applyfloor".equals(eventType)) {
                content = new StatusContent(dataJson);
            } else if ("knock".equals(eventType)) {
                // Knock and unknock both map to KnockContent, and its stored type tells them
                // apart.
                content = new KnockContent(dataJson);
            } else if ("unknock".equals(eventType)) {
                content = new KnockContent(dataJson);
            }
        }
    }

    public static Message2 newImage(String from, String to, File file) {
        return new Message2(from, to, file);
    }

    public static Message2 newText(String from, String to, String msgBody) {
        return new Message2(from, to, msgBody);
    }

    private Message2(String from, String to, File file) {
        // Only the sender, recipient, timestamp and time text are set here; msgId, fromUser and
        // rawJson keep their defaults.
        this(from, to);

        status = 0;
        type = "img";

        content = new LocalImageContent(file.getAbsolutePath(), file.getName());
    }

    // 文本消息
    private Message2(String from, String to, String msgBody) {
        this(from, to);

        status = 0;
        type = "txt";
        content = new TextContent(msgBody);
    }

    private Message2(String from, String to) {
        this.from = from;
        this.to = to;

        this.timestamp = System.currentTimeMillis() / 1000;
        timeText = DateUtils.getRelativeDayTime(timestamp * 1000);
    }

    public Content getContent() {
        return content;
    }

    public String getFrom() {
        return from;
    }

    public String getAvatar() {
        String avatar = "";
        if (fromUser != null) {
            avatar = fromUser.optString("avatar");
        }

        // Relative paths are joined to the server base URL, so "/a.png" becomes
        // ServerConfig.baseUrl + "/a.png". A value starting with "http" is returned as it is.
        if (TextUtils.isEmpty(avatar)) {
            return "";
        } else if (avatar.startsWith("http")) {
            return avatar;
        } else {
            return ServerConfig.baseUrl + avatar;
        }
    }

    public String getUserId() {
        if (fromUser != null) {
            return fromUser.optString("id");
        } else {
            return "";
        }
    }

    public String getNickname() {
        if (fromUser != null) {
            return fromUser.optString("nickname");
        } else {
            return "";
        }
    }

    public String getMsgId() {
        return msgId;
    }

    public String getRawJson() {
        return rawJson;
    }

    public int getStatus() {
        return status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTimeText() {
        return timeText;
    }

    public String getType() {
        return type;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public JSONObject toJson() {
        JSONObject root = new JSONObject();
        try {
            root.put("from", from);
            root.put("to", to);
            root.put("type", type);
            root.put("data", content.toJson());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return root;
    }
}

/*
 * A Serializable bag of one push message's fields, filled through setters and read through
 * getters, with no checks or derived values.
 */
package com.fenlanix.push_library.core;

import java.io.Serializable;

/**
 * A push message from any vendor, as PushCenter relays it in the "message" extra of its
 * broadcasts. type: 0 pass-through, 1 clicked notification.
 */
public class APushMessage implements Serializable {

    /**
     * An explicit serialVersionUID stops Java serialization from computing one from the class's
     * members, so adding a method does not make stored or passed instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String platform;
    private String title;
    private String content;
    private String customContent;
    private String extra;
    private String from;
    private int pushType;
    private int type;
    /**
     * Like pushType and type, notifyId is 0 until a setter runs, and the class does not tell 0
     * apart from an unset value.
     */
    private int notifyId;

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCustomContent() {
        return customContent;
    }

    public void setCustomContent(String customContent) {
        this.customContent = customContent;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public int getPushType() {
        return pushType;
    }

    public void setPushType(int pushType) {
        this.pushType = pushType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    @Override
    public String toString() {
        // Every field is included, content and extra too, so logging a message writes its whole
        // body.
        return "APushMessage{platform=" + platform + ", title=" + title + ", content=" + content
                + ", customContent=" + customContent + ", extra=" + extra + ", from=" + from
                + ", pushType=" + pushType + ", type=" + type + ", notifyId=" + notifyId + '}';
    }
}

// Stand-in for the vivo push SDK (not served): only the members the app calls. The vivo push service exists only on vivo phones, so isSupport() is false here.
package com.vivo.push.model;

public class UPSNotificationMessage {
    private String title;
    private String content;
    private String skipContent;
    private long msgId;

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

    public String getSkipContent() {
        return skipContent;
    }

    public void setSkipContent(String skipContent) {
        this.skipContent = skipContent;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }
}

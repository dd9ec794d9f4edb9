// Stand-in for the Meizu push SDK (not served): only the members the app calls. The Meizu push service exists only on Flyme, so isBrandMeizu() decides availability and nothing is registered here.
package com.meizu.cloud.pushsdk.handler;

public class MzPushMessage {
    private String title;
    private String content;
    private String selfDefineContentString;
    private int pushType;
    private int notifyId;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getSelfDefineContentString() {
        return selfDefineContentString;
    }

    public int getPushType() {
        return pushType;
    }

    public int getNotifyId() {
        return notifyId;
    }
}

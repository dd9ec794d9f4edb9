// Stand-in for the Xiaomi MiPush SDK (not served): only the members the app calls. As the MiPush service does on any Android phone,
// registerPush issues this device a registration id and hands it to the app's receiver of com.xiaomi.mipush.RECEIVE_MESSAGE.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
    private String content;
    private String topic;
    private String alias;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}

// Stand-in for the Huawei HMS push SDK (not served): only the members the app calls. No HMS core runs here, so push is reported unavailable and no token is issued.
package com.huawei.hms.push;

public class RemoteMessage {
    private final String from;
    private final String data;
    private final Notification notification;

    public RemoteMessage(String from, String data, Notification notification) {
        this.from = from;
        this.data = data;
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    public String getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final int notifyId;

        public Notification(String title, String body, int notifyId) {
            this.title = title;
            this.body = body;
            this.notifyId = notifyId;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public int getNotifyId() {
            return notifyId;
        }
    }
}

package com.pridarix.model;

/**
 * One member waiting in the floor queue: avatar, shown text and the member's id.
 */
public class QueueItem {
    private final String avatarUrl;
    private final String text;
    private final String id;

    public QueueItem(String avatarUrl, String text, String id) {
        this.avatarUrl = avatarUrl;
        this.text = text;
        this.id = id;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getText() {
        return text;
    }

    public String getId() {
        return id;
    }
}

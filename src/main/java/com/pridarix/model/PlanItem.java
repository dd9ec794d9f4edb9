package com.pridarix.model;

import org.json.JSONObject;

/**
 * One line of a plan's description: what the plan gives (title) and how much of it (content).
 */
public class PlanItem {
    private final String title;
    private final String content;

    public PlanItem(JSONObject json) {
        title = json.optString("title");
        content = json.optString("content");
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}

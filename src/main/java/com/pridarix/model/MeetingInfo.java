/*
 * Holds an immutable snapshot of a meeting room, built either from a JSON object or as an empty
 * default; the nested brief carries the room's conference, if any.
 */
package com.pridarix.model;

import org.json.JSONObject;

public class MeetingInfo {
    public final String roomId;
    public final String name;
    public final String logo;
    public final String subject;
    public final String owner;

    public final boolean admin;
    public final boolean hasConference;
    public final boolean isOrganization;
    public final String notifications;
    public final ConferenceBrief conferenceBrief;

    /**
     * The default has the literal text null as room id and empty strings elsewhere. Its brief is
     * built from null, so the brief's strings are null and its open time is 0.
     */
    public MeetingInfo() {
        roomId = "null";
        name = "";
        logo = "";
        subject = "";
        owner = "";

        admin = false;
        hasConference = false;
        isOrganization = false;
        notifications = "";

        conferenceBrief = new ConferenceBrief(null);
    }

    public MeetingInfo(JSONObject json) {
        roomId = json.optString("id");
        name = json.optString("name");
        logo = json.optString("logo");
        owner = json.optString("owner");
        subject = json.optString("subject");

        admin = json.optBoolean("admin");
        // Set from the presence of the key alone, while the brief below reads the value only if it
        // is a JSON object.
        hasConference = json.has("conference");
        isOrganization = json.optBoolean("isorganization");
        notifications = json.optString("notifications");

        conferenceBrief = new ConferenceBrief(json.optJSONObject("conference"));
    }

    public class ConferenceBrief {
        public final String confId;
        public final String subject;
        public final String ownerName;
        public final long openTime;

        /**
         * A null object gives null strings and an open time of 0.
         */
        private ConferenceBrief(JSONObject json) {
            confId = json == null ? null : json.optString("confid");
            subject = json == null ? null : json.optString("subject");
            ownerName = json == null ? null : json.optString("ownername");
            if (json != null) {
                json.optString("description");
            }
            // The open time is kept as received, with no unit conversion.
            openTime = json == null ? 0 : json.optLong("opentime");
        }
    }
}

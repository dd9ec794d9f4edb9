/*
 * Per-key conference settings: each key gets its own preferences file, and auto-record reads false
 * until it is set.
 */
package com.pridarix.preference;

import android.content.Context;

public class ConferencePreferences extends BasePreferences {

    public ConferencePreferences(Context context, String key) {
        super(context, "conference_preference.io." + key);
    }

    public boolean isAutoRecordEnabled() {
        return getBoolean("key_auto_record");
    }

}

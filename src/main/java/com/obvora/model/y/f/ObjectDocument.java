/*
 * Feeds the versioned JSON object into one long-lived conference model. parseFromJson updates that
 * model in place on every replace or patch, so getDocument always returns the same instance.
 */
package com.obvora.model.y.f;

import org.json.JSONObject;

import com.obvora.model.conference2.ConferenceInfo;
import com.obvora.model.call.ConferenceDetail;

import app.notify.CrashLogger;

public class ObjectDocument extends JsonDocument {

    private final ConferenceDetail model = new ConferenceDetail();
    private final Object lock = new Object();

    @Override
    protected boolean parse() {
        synchronized (lock) {
            try {
                // The Jackson tree is turned back into text so that org.json can read it.
                JSONObject rootObject = new JSONObject(document.toString());
                model.parseFromJson(rootObject);
            } catch (Exception e) {
                CrashLogger.logException(e);
                return false;
            }
            return true;
        }
    }

    public ConferenceInfo getDocument() {
        synchronized (lock) {
            return model;
        }
    }
}

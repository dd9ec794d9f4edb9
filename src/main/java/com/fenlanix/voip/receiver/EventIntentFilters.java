/*
 * Builds an IntentFilter for the five event actions that VoIPClientEventBroadcastReceiver
 * dispatches, with the caller's package name as its category and a caller-chosen priority.
 */
package com.fenlanix.voip.receiver;

import android.content.Context;
import android.content.IntentFilter;

public class EventIntentFilters {
    public static IntentFilter createEventFilter(Context context, int priority) {

        IntentFilter eventIntentFilter = new IntentFilter();
        eventIntentFilter.addAction("com.fenlanix.voip.model.intentfilter.ACTION_EVENT_BINDED");
        eventIntentFilter.addAction("com.fenlanix.voip.model.intentfilter.ACTION_SIP_EVENT_HBTIMEOUT"); // heartbeat timeout
        eventIntentFilter.addAction("com.fenlanix.voip.model.intentfilter.ACTION_SIP_EVENT_UNREGISTERED");
        eventIntentFilter.addAction("com.fenlanix.voip.model.intentfilter.ACTION_SIP_EVENT_REGISTERED");
        eventIntentFilter.addAction("com.fenlanix.voip.model.intentfilter.ACTION_SIP_EVENT_ON_INVITE");
        // Incoming intents that carry categories match only if each of them is this package name;
        // intents carrying no category still match.
        eventIntentFilter.addCategory(context.getPackageName());
        // For ordered broadcasts, receivers with higher priority are called first.
        eventIntentFilter.setPriority(priority);
        return eventIntentFilter;
    }
}

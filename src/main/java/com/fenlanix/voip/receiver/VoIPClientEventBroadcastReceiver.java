/*
 * Abstract receiver that turns the five VoIP event actions into calls on overridable hooks, each
 * of which does nothing by default, so subclasses override only what they need. Dispatch runs in
 * two steps: the action string is first mapped to an internal int code, then the code selects the
 * hook. Extras are read only for the unregistered and invite events.
 */
package com.fenlanix.voip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.logging.LogUtils;

public abstract class VoIPClientEventBroadcastReceiver extends BroadcastReceiver {

    /**
     * Taken from the runtime class, so log lines name the concrete subclass rather than this base
     * class.
     */
    private final String tag = getClass().getSimpleName();

    /**
     * Internal codes that exist only to link the two switches in onReceive; they never leave this
     * class.
     */
    private final static int UNKNOWN_EVENT = -1;
    private final static int ON_BINDED = 0;
    private final static int ON_HEARTBEAT_TIMEOUT = 1;
    private final static int ON_REIGSTER = 2;
    private final static int ON_UNREIGSTER = 3;
    private final static int ON_INVITE = 4;


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // A broadcast without an action is dropped without a log line.
        if (action != null) {
             int event;

            switch (action) {
                case "com.fenlanix.voip.model.intentfilter.ACTION_EVENT_BINDED":
                    event = ON_BINDED;
                    break;
                case "com.fenlanix.voip.model.intentfilter.ACTION_SIP_EVENT_HBTIMEOUT":
                    event = ON_HEARTBEAT_TIMEOUT;
                    break;
                case "com.fenlanix.voip.model.intentfilter.ACTION_SIP_EVENT_REGISTERED":
                    event = ON_REIGSTER;
                    break;
                case "com.fenlanix.voip.model.intentfilter.ACTION_SIP_EVENT_UNREGISTERED":
                    event = ON_UNREIGSTER;
                    break;
                case "com.fenlanix.voip.model.intentfilter.ACTION_SIP_EVENT_ON_INVITE":
                    event = ON_INVITE;
                    break;
                default:
                   event = UNKNOWN_EVENT;
                    break;
            }

            switch (event) {
                case ON_BINDED:
                    onBinded(context);
                    break;
                case ON_HEARTBEAT_TIMEOUT:
                    onHeartbeatTimeout(context);
                    break;
                case ON_REIGSTER:
                    onRegistered(context);
                    break;
                case ON_UNREIGSTER:
                    // When the extras are missing, cause defaults to -1 and executeLogout to
                    // false.
                    int cause = intent.getIntExtra("EXTRA_ON_UNREGISTERED_CAUSE", -1);
                    boolean executeLogout = intent.getBooleanExtra("EXTRA_ON_UNREGISTERED_EXECUTE_LOGOUT", false);
                    onUnregistered(context, cause, executeLogout);
                    break;
                case ON_INVITE:
                    // A missing EXTRA_INDEX gives -1, missing caller strings give null, and a
                    // missing video flag gives false; overrides must handle those values.
                    onInvite(context,
                            intent.getIntExtra("EXTRA_INDEX", -1),
                            intent.getStringExtra("EXTRA_ON_INVITE_STRING_CALLER_URI"),
                            intent.getStringExtra("EXTRA_ON_INVITE_STRING_CALLER_ID"),
                            intent.getStringExtra("EXTRA_ON_INVITE_STRING_CALLER_NAME"),
                            intent.getBooleanExtra("EXTRA_ON_INVITE_STRING_VIDEO", false)
                    );
                    break;
                default:
                    // Reached only by actions that are not among the five mapped above, for
                    // example if a registering filter accepts extra actions.
                    LogUtils.logWarning(tag, "unknown VOIPClient Broadcast action:" + action);
            }
        }
    }

    protected void onBinded(Context context) {
    }

    protected void onInvite(Context context, int index, String callUri, String callerId, String displayName, boolean video) {
    }

    protected void onHeartbeatTimeout(Context context) {

    }

    protected void onRegistered(Context context) {
    }

    /**
     * 注销事件
     * @param context context
     * @param cause 原因
     */
    protected void onUnregistered(Context context, int cause, boolean executeLogout) {
    }

}

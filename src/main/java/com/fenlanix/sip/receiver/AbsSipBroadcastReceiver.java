/*
 * Turns SIP call event broadcasts into calls on overridable hook methods, one hook per event kind.
 * onReceive switches on the intent action string, reads that event's extras and calls the matching
 * hook. Each hook's default body does nothing, so a subclass overrides only the events it needs.
 * Media events carry one integer that onReceive splits further into separate media hooks, with a
 * catch-all hook for values outside the known set. Actions that match no case are only logged.
 */
package com.fenlanix.sip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenlanix.sip.d.SipLog;

/**
 * 
 * 通话事件广播注册/接收器
 * 
 * 
 */
public abstract class AbsSipBroadcastReceiver extends BroadcastReceiver {

    /**
     * getClass() resolves at run time, so the tag is the concrete subclass's simple name rather
     * than this abstract class's name.
     */
    private final String logTag = this.getClass().getSimpleName();

    /**
     * Sip服务注册成功事件
     * 
     * @param context
     */
    protected void onRegistered(Context context) {

    }

    /**
     * 呼叫开始
     * 
     * @param context
     * @param ccid
     */
    protected void onIdle(Context context, int ccid) {

    }

    /**
     * 媒体事件会话事件
     * 
     * @param context
     * @param ccid
     * @param event
     */
    protected void onMediaEvent(Context context, int ccid, int event) {

    }

    /**
     * 呼叫失败
     * 
     * @param context
     * @param ccid
     * @param code
     * @param reason
     */
    protected void onFailure(Context context, int ccid, int code, String reason) {

    }

    /**
     * 重定向事件
     * 
     * @param context
     * @param ccid
     * @param targetUri
     */
    protected void onRedirected(Context context, int ccid, String targetUri) {

    }

    /**
     * 呼入事件
     * 
     * @param context
     * @param ccid
     * @param fullUri
     * @param browerUri
     * @param userId
     */
    protected void onInvite(Context context, int ccid, String fullUri, String browerUri, String userId) {

    }

    /**
     * Sip服务取消注册事件
     * 
     * @param context
     */
    protected void onUnregistered(Context context, int cause, boolean executeInv) {

    }

    /**
     * 已连接事件
     * 
     * @param context
     * @param ccid
     */
    protected void onConnected(Context context, int ccid) {

    }

    /**
     * 弱网络下的呼入事件
     * 
     * @param context
     * @param ccid
     * @param fullUri
     * @param browerUri
     * @param userId
     */
    protected void onInviteUnderLowNetwork(Context context, int ccid, String fullUri, String browerUri, String userId) {

    }

    /**
     * 呼叫进行事件
     * 
     * @param context
     * @param ccid
     * @param durationSeconds
     */
    protected void onProceeding(Context context, int ccid, int durationSeconds) {

    }

    /**
     * 已断开事件
     * @param context
     * @param ccid
     * @param code
     * @param reason
     */
    protected void onDisconnected(Context context, int ccid, int code, String reason) {

    }

    /**
     * 应答事件
     * 
     * @param context
     * @param ccid
     */
    protected void onAnswer(Context context, int ccid) {

    }

    /**
     * 媒体激活事件
     * 
     * @param context
     * @param ccid
     */
    protected void onMediaActive(Context context, int ccid) {

    }

    /**
     * 媒体空闲事件
     * 
     * @param context
     * @param ccid
     */
    protected void onMediaIdle(Context context, int ccid) {

    }

    /**
     * 
     * 本地终端静音事件
     * 
     * @param context
     * @param ccid
     */
    protected void onMediaMute(Context context, int ccid) {

    }

    /**
     * 取消本地终端静音事件
     * 
     * @param context
     * @param ccid
     */
    protected void onMediaUnmute(Context context, int ccid) {

    }

    /**
     * 恢复通话事件
     * 
     * @param context
     * @param ccid
     */
    protected void onMediaResume(Context context, int ccid) {

    }

    /**
     * 保留通话事件
     * 
     * @param context
     * @param ccid
     */
    protected void onMediaHold(Context context, int ccid) {

    }

    /**
     * 媒体错误事件
     * 
     * @param context
     * @param ccid
     */
    protected void onMediaError(Context context, int ccid) {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A switch on a String compares with equals, so the action must match a case exactly,
        // including letter case; each case returns right after its hook, so one broadcast never
        // runs two hooks.
        switch (action) {
        case "com.fenlanix.sip.model.intentfilter.ACTION_SIP_EVENT_REGISTERED":
            onRegistered(context);
            return;

        case "com.fenlanix.sip.model.intentfilter.ACTION_SIP_EVENT_UNREGISTERED":
            // Integer extras default to -1 and the boolean to false when the sender left them out,
            // so a hook receiving -1 cannot tell a missing cause from a sent -1.
            int cause = intent.getIntExtra("EXTRA_ON_UNREGISTERED_CAUSE", -1);
            boolean executeInv = intent.getBooleanExtra("EXTRA_ON_UNREGISTERED_EXECUTE_LOGOUT",
                    false);
            onUnregistered(context, cause, executeInv);
            return;

        case "com.fenlanix.sip.model.intentfilter.ACTION_SIP_EVENT_ON_INVITE":
            // Every call event reads the call index from the same EXTRA_INDEX key; a missing key
            // yields -1 rather than a real index.
            int invite_ccid = intent.getIntExtra("EXTRA_INDEX", -1);
            String invite_caller_uri = intent.getStringExtra("EXTRA_ON_INVITE_STRING_CALLER_URI");
            String invite_caller_id = intent.getStringExtra("EXTRA_ON_INVITE_STRING_CALLER_ID");
            String invite_caller_name = intent
                    .getStringExtra("EXTRA_ON_INVITE_STRING_CALLER_NAME");
            // The three strings reach the hook in the order caller URI, caller ID, caller name;
            // any string extra that was not sent arrives as null, since getStringExtra returns
            // null for absent keys.
            onInvite(context, invite_ccid, invite_caller_uri, invite_caller_id, invite_caller_name);
            return;

        case "com.fenlanix.sip.model.intentfilter.ACTION_SIP_EVENT_ON_INVITE_UNDER_LOWNETWORK":
            // Reads the same extras as the normal invite case; only the action and the hook
            // differ.
            int invite_b_ccid = intent.getIntExtra("EXTRA_INDEX", -1);
            String invite_b_caller_uri = intent
                    .getStringExtra("EXTRA_ON_INVITE_STRING_CALLER_URI");
            String invite_b_caller_id = intent.getStringExtra("EXTRA_ON_INVITE_STRING_CALLER_ID");
            String invite_b_caller_name = intent
                    .getStringExtra("EXTRA_ON_INVITE_STRING_CALLER_NAME");
            onInviteUnderLowNetwork(context, invite_b_ccid, invite_b_caller_uri, invite_b_caller_id,
                    invite_b_caller_name);
            return;

        case "com.fenlanix.sip.model.intentfilter.ACTION_EVENT_ON_ANSWER":
            int answer_ccid = intent.getIntExtra("EXTRA_INDEX", -1);
            onAnswer(context, answer_ccid);
            return;

        case "com.fenlanix.sip.model.intentfilter.ACTION_EVENT_ON_CONNECTED":
            int connected_ccid = intent.getIntExtra("EXTRA_INDEX", -1);
            onConnected(context, connected_ccid);
            return;

        case "com.fenlanix.sip.model.intentfilter.ACTION_EVENT_ON_DISCONNECTED":
            int disconnected_ccid = intent.getIntExtra("EXTRA_INDEX", -1);
            // Status and reason come from disconnect-specific keys; the failure case below uses
            // its own keys of the same shape, so both hooks get code -1 and reason null when those
            // extras are absent.
            int disconnected_status = intent.getIntExtra("EXTRA_ON_DISCONNECTED_INT_STATUS", -1);
            String disconnected_reason = intent
                    .getStringExtra("EXTRA_ON_DISCONNECTED_STRING_REASON");
            onDisconnected(context, disconnected_ccid, disconnected_status, disconnected_reason);
            return;

        case "com.fenlanix.sip.model.intentfilter.ACTION_EVENT_ON_FAILURE":
            int failure_ccid = intent.getIntExtra("EXTRA_INDEX", -1);
            int failure_status = intent.getIntExtra("EXTRA_ON_FAILURE_INT_STATUS", -1);
            String failure_reason = intent.getStringExtra("EXTRA_ON_FAILURE_STRING_REASON");
            onFailure(context, failure_ccid, failure_status, failure_reason);
            return;

        case "com.fenlanix.sip.model.intentfilter.ACTION_EVENT_ON_IDLE":
            int idle_ccid = intent.getIntExtra("EXTRA_INDEX", -1);
            onIdle(context, idle_ccid);
            return;

        case "com.fenlanix.sip.model.intentfilter.ACTION_EVENT_ON_PROCEEDING":
            int Proceeding_ccid = intent.getIntExtra("EXTRA_INDEX", -1);
            // The value handed to onProceeding as durationSeconds is read from the key named
            // EXTRA_ON_PROCEEDING_INT_STATUS, defaulting to -1.
            int Proceeding_duration = intent.getIntExtra("EXTRA_ON_PROCEEDING_INT_STATUS", -1);
            onProceeding(context, Proceeding_ccid, Proceeding_duration);
            return;

        case "com.fenlanix.sip.model.intentfilter.ACTION_EVENT_ON_REDIRECTED":
            int redirected_ccid = intent.getIntExtra("EXTRA_INDEX", -1);
            // The key is matched exactly as spelled here; the sender must use the same spelling,
            // or the hook receives null.
            String redirected_tragetUri = intent
                    .getStringExtra("EXTRA_ON_REDIRECTED_STRING_TRAGET");
            onRedirected(context, redirected_ccid, redirected_tragetUri);
            return;

        case "com.fenlanix.sip.model.intentfilter.ACTION_EVENT_ON_MEDIA_EVENT":
            int media_ccid = intent.getIntExtra("EXTRA_INDEX", -1);
            // Defaults to -1 when absent, which falls through every numbered branch below to the
            // catch-all hook.
            int media_status = intent.getIntExtra("EXTRA_ON_MEDIA_EVENT_INT_EVENT", -1);
            // 0 idle, 1 active, 2 hold, 3 resume, 4 mute, 5 unmute, 6 error
            if (0 == media_status) {
                onMediaIdle(context, media_ccid);

            } else if (1 == media_status) {
                onMediaActive(context, media_ccid);

            } else if (2 == media_status) {
                onMediaHold(context, media_ccid);

            } else if (3 == media_status) {
                onMediaResume(context, media_ccid);

            } else if (4 == media_status) {
                onMediaMute(context, media_ccid);

            } else if (5 == media_status) {
                onMediaUnmute(context, media_ccid);

            } else if (6 == media_status) {
                onMediaError(context, media_ccid);

            } else {
                // Any value outside 0 to 6 lands here with the raw number: for example, status 7
                // calls onMediaEvent(context, ccid, 7), and a missing extra calls it with -1.
                onMediaEvent(context, media_ccid, media_status);
            }
            return;

        default:
            // Unknown actions are only logged and no hook runs; this also covers a receiver
            // registered for an action string that has no case here.
            SipLog.error(logTag, "unknown sip action:" + action);
            break;
        }
    }

}

/*
 * Base receiver that turns conference broadcasts into hook calls. onReceive compares the action
 * with five constants, unpacks that action's extras, and calls an empty protected method; a
 * subclass overrides the hooks it needs. The looper action carries its event as an intent category
 * rather than an extra, and only the first matching category in a fixed order is dispatched. An
 * unmatched action, or a looper broadcast with none of the listed categories, does nothing.
 */
package com.pridarix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class ConferenceCoreReceiver extends BroadcastReceiver {

    /**
     * A broadcast reaches a hook only if its action equals one of these strings exactly.
     */
    public static final String ACTION_UPDATE_DURATION_VIEW = "com.pridarix.receiver.ConferenceCoreReceiver.ACTION_UPDATE_DURATION_VIEW";
    public static final String ACTION_CONFERENCE_DATA_UPDATE_COMPLETED = "com.pridarix.receiver.ConferenceCoreReceiver.ACTION_CONFERENCE_DATA_UPDATE_COMPLETED";
    public static final String ACTION_CONFERENCE_DATA_UPDATE_FAILURE = "com.pridarix.receiver.ConferenceCoreReceiver.ACTION_CONFERENCE_DATA_UPDATE_FAILURE";
    public static final String ACTION_CONFERENCE_ANOTHER_INVITE = "com.pridarix.receiver.ConferenceCoreReceiver.ACTION_CONFERENCE_ANOTHER_INVITE";
    public static final String ACTION_EXECUTE_CONFERENCE_LOOPER = "com.pridarix.receiver.ConferenceCoreReceiver.ACTION_EXECUTE_CONFERENCE_LOOPER";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_UPDATE_DURATION_VIEW.equals(action)) {
            // The duration arrives as a ready-made string under "extra_duration_time", and is null
            // if the sender left it out.
            onUpdateDurationView(intent.getStringExtra("extra_duration_time"));
        } else if (ACTION_CONFERENCE_DATA_UPDATE_COMPLETED.equals(action)) {
            onConferenceDataUpdateCompleted();
        } else if (ACTION_CONFERENCE_DATA_UPDATE_FAILURE.equals(action)) {
            // -1 is passed when no error code was supplied.
            onConferenceDataUpdateFailure(intent.getIntExtra("extra_error_code", -1));
        } else if (ACTION_CONFERENCE_ANOTHER_INVITE.equals(action)) {
            // A missing index becomes -1 and each missing string becomes null, so overrides must
            // handle absent fields.
            onAnotherInvite(intent.getIntExtra("extra_another_invite_index", -1),
                    intent.getStringExtra("extra_another_invite_conference_id"),
                    intent.getStringExtra("extra_another_invite_from_inviter_id"),
                    intent.getStringExtra("extra_another_invite_subject"),
                    intent.getStringExtra("extra_another_invite_call_name"));
        } else if (ACTION_EXECUTE_CONFERENCE_LOOPER.equals(action)) {
            // Categories are tested in this order and the chain stops at the first hit. An intent
            // carrying both the terminated and removed categories therefore triggers only
            // onConferenceTerminated.
            if (intent.hasCategory("category_conference_terminated")) {
                onConferenceTerminated();
            } else if (intent.hasCategory("category_current_user_been_removed")) {
                onCurrentUserRemoved();
            } else if (intent.hasCategory("category_pstn_in_busy")) {
                onPstnBusy();
            } else if (intent.hasCategory("category_psth_in_idle")) {
                onPstnIdle();
            } else if (intent.hasCategory("category_connecting_audio")) {
                onConnectingAudio();
            } else if (intent.hasCategory("category_mic_forbidden")) {
                onMicForbidden();
            } else if (intent.hasCategory("category_mic_be_allowed")) {
                onMicAllowed();
            }
        }
    }

    /**
     * Each hook below does nothing by default. A subclass that overrides only some of them leaves
     * the other events silently ignored.
     */
    protected void onUpdateDurationView(String s) {

    }

    protected void onConferenceDataUpdateCompleted() {

    }

    protected void onConferenceDataUpdateFailure(int i) {

    }

    protected void onAnotherInvite(int index, String conferenceId, String fromInviterId, String subject, String callName) {

    }

    protected void onPstnBusy() {

    }

    protected void onPstnIdle() {

    }

    protected void onConnectingAudio() {

    }

    protected void onConferenceTerminated() {

    }

    protected void onCurrentUserRemoved() {

    }

    protected void onMicForbidden() {

    }

    protected void onMicAllowed() {

    }
}

/*
 * A callback base class whose methods are all empty defaults, so a subclass overrides only the
 * events it handles. It keeps no state and requires no order of calls; whoever dispatches events
 * decides which method runs.
 */
package com.obvora.event;

/**
 * The UI's side of ConferenceEvent.dispatch: each code calls one of these. All do nothing by
 * default, so a screen overrides only the events it shows.
 */
public abstract class ConferenceEventHandler {
    protected void onConferenceStart() {
    }

    protected void onConferenceNotice(String text) {
    }

    protected void onConferenceEvent(int code, String label, String message, String source, String tag) {
    }

    protected void onConferenceEventCode(int code, String label) {
    }

    protected void onConferenceReason(int reason) {
    }

    protected void onConferenceNormal() {
    }

    protected void onConferenceKicked() {
    }

    protected void onConferenceError() {
    }

    protected void onConferenceAdded() {
    }

    protected void onConferenceRemoved() {
    }

    protected void onConferenceUpdated() {
    }

    protected void onConferenceCalling() {
    }

    protected void onConferenceCalled() {
    }

    protected void onConferenceJoined() {
    }

    protected void onConferenceLeft() {
    }

    protected void onConferenceJoinFailed() {
    }

    protected void onConferenceInviting() {
    }

    protected void onConferenceOnHold() {
    }

    protected void onConferenceOffHold() {
    }

    protected void onConferenceBeOnHold() {
    }

    /**
     * Delivers a whole invitation in one call: the call index, conference id, inviter id, subject
     * and inviter name.
     */
    protected void onConferenceInvite(int callIndex, String conferenceId, String inviterId,
                                      String subject, String inviterName) {
    }
}

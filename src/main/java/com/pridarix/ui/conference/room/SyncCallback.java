/*
 * Handles the server's answer to a statistics report and decides whether the local database needs
 * updating. With delete set, a success removes the stored record; with insert set, an API error or
 * expired session stores the activity's statistics instead. The database work runs on a new thread
 * through SyncTask.
 */
package com.pridarix.ui.conference.room;

import app.net.callback.SessionAwareCallback;

class SyncCallback extends SessionAwareCallback {

    final ConfRoomPlaybackActivity activity;
    final boolean insert;
    final String conferenceId;
    final boolean delete;
    final int recordId;

    private Runnable task = new SyncTask(this);

    SyncCallback(ConfRoomPlaybackActivity activity, boolean allowedInsert, String conferenceId,
                 boolean allowedDelete, int recordId) {
        this.activity = activity;
        this.insert = allowedInsert;
        this.conferenceId = conferenceId;
        this.delete = allowedDelete;
        this.recordId = recordId;
    }

    @Override
    public void onSuccess(String obj) {
        if (delete) {
            new Thread(task).start();
        }
    }

    @Override
    public void onApiError(int apiCode, int code, String msg) {
        if (insert) {
            new Thread(task).start();
        }
    }

    @Override
    public void onSessionExpired(int apiCode, int code, String msg) {
        if (insert) {
            new Thread(task).start();
        }
    }
}

/*
 * Performs SyncCallback's database work off the main thread: when insert is set it stores the
 * activity's current statistics JSON, otherwise, when delete is set, it deletes the stored record
 * by its id.
 */
package com.pridarix.ui.conference.room;

class SyncTask implements Runnable {
    final SyncCallback callback;

    SyncTask(SyncCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.insert) {
            // 添加记录
            callback.activity.dao.insertRecord(callback.conferenceId,
                    callback.activity.statistics.toJsonString());
        } else {
            // 删除记录
            if (callback.delete) {
                callback.activity.dao.deleteRecord(callback.recordId);
            }
        }
    }
}

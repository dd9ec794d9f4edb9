/*
 * Listens for upload broadcasts and forwards two of them to subclass hooks. onActivityCreated
 * registers a receiver on the host activity for five actions, and a flag makes sure it is
 * registered only once. onDestroy unregisters it and clears the flag. Only the complete-upload and
 * one-file-complete actions reach onUploadComplete and onOneFileComplete; the other three are
 * received and ignored.
 */
package com.pridarix.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import app.notify.CrashLogger;
import com.pridarix.BaseFragment;

public abstract class UploadReceiverFragment extends BaseFragment {

    /**
     * Guards the registration in onActivityCreated, and is reset in onDestroy.
     */
    private boolean receiverRegistered = false;

    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Actions are compared by exact string, so they must equal the ones added to the
            // IntentFilter.
            if("com.pridarix.service.UploadService.ACTION_COMPLETE_UPLOAD".equals(intentAction)){
                onUploadComplete();
            }
            else if("com.pridarix.service.UploadService.ACTION_ONE_FILE_UPLOADING".equals(intentAction)){

            }
            else if("com.pridarix.service.UploadService.ACTION_ONE_FILE_COMPLETE".equals(intentAction)){
                onOneFileComplete();
            }
            else if("com.pridarix.service.UploadService.ACTION_ONE_FILE_FAILURE".equals(intentAction)){

            }
            else if("com.pridarix.service.UploadService.ACTION_ONE_FILE_CANCEL".equals(intentAction)){

            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pridarix.service.UploadService.ACTION_COMPLETE_UPLOAD");
        intentFilter.addAction("com.pridarix.service.UploadService.ACTION_ONE_FILE_UPLOADING");
        intentFilter.addAction("com.pridarix.service.UploadService.ACTION_ONE_FILE_COMPLETE");
        intentFilter.addAction("com.pridarix.service.UploadService.ACTION_ONE_FILE_FAILURE");
        intentFilter.addAction("com.pridarix.service.UploadService.ACTION_ONE_FILE_CANCEL");
        // The flag stops a second onActivityCreated call from registering the same receiver twice.
        if (!receiverRegistered) {
            getActivity().registerReceiver(uploadReceiver, intentFilter);
            receiverRegistered = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Failures, such as unregistering a receiver that is not registered, are logged rather
            // than thrown, so onDestroy still completes.
            getActivity().unregisterReceiver(uploadReceiver);
        }
        catch (Exception e) {
            CrashLogger.logException(e);
        }
        receiverRegistered = false;
    }

    /**
     * Called for ACTION_COMPLETE_UPLOAD, on the main thread, where registerReceiver delivers by
     * default.
     */
    protected abstract void onUploadComplete();

    /**
     * Called for ACTION_ONE_FILE_COMPLETE, on the same thread as onUploadComplete.
     */
    protected abstract void onOneFileComplete();
}

/*
 * Listens for upload-service broadcasts while the fragment lives and forwards two of them to
 * abstract hooks: the whole-upload completion goes to onUploadComplete and the single-file
 * completion goes to onOneFileUploaded. The receiver is registered when the activity is created
 * and unregistered in onDestroy. The receiverRegistered flag stops a second registration if
 * onActivityCreated runs again on the same instance.
 */
package com.pridarix.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.pridarix.BaseFragment;
import app.notify.CrashLogger;

/**
 * 文件列表抽象类
 */
public abstract class BaseNetdiskFragment extends BaseFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The filter lists all five upload actions, which the receiver below tells apart by exact
        // action string.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pridarix.service.UploadService.ACTION_COMPLETE_UPLOAD");
        intentFilter.addAction("com.pridarix.service.UploadService.ACTION_ONE_FILE_UPLOADING");
        intentFilter.addAction("com.pridarix.service.UploadService.ACTION_ONE_FILE_COMPLETE");
        intentFilter.addAction("com.pridarix.service.UploadService.ACTION_ONE_FILE_FAILURE");
        intentFilter.addAction("com.pridarix.service.UploadService.ACTION_ONE_FILE_CANCEL");
        // Without this guard, a repeated onActivityCreated would register the same receiver twice.
        if (!receiverRegistered) {
            getActivity().registerReceiver(uploadReceiver, intentFilter);
            receiverRegistered = true;
        }
    }

    private boolean receiverRegistered = false;

    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridarix.service.UploadService.ACTION_COMPLETE_UPLOAD".equals(action)) {
                onUploadComplete();
            } else if ("com.pridarix.service.UploadService.ACTION_ONE_FILE_UPLOADING".equals(action)) {
            } else if ("com.pridarix.service.UploadService.ACTION_ONE_FILE_COMPLETE".equals(action)) {
                onOneFileUploaded();
            } else if ("com.pridarix.service.UploadService.ACTION_ONE_FILE_FAILURE".equals(action)) {
            } else if("com.pridarix.service.UploadService.ACTION_ONE_FILE_CANCEL".equals(action)) {
            }
        }
    };


    protected abstract void onUploadComplete();
    protected abstract void onOneFileUploaded();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // so any failure here is logged instead of breaking teardown.
        try {
            getActivity().unregisterReceiver(uploadReceiver);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
        // Cleared so that a later onActivityCreated on this instance registers the receiver again.
        receiverRegistered = false;
    }

}

/*
 * Base for the conference tab fragments. The host activity must implement
 * ConferenceActivityListener, which subclasses use to reach the conference core. Each tab redraws
 * through refreshView on resume and whenever a local broadcast reports that conference data
 * finished updating. It receives conference events from the event bus while started.
 */
package com.pridarix.ui.conference.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pridarix.BaseFragment;
import com.pridarix.listener.ConferenceActivityListener;
import com.obvora.event.IConferenceEventBus;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public abstract class BaseTabConferenceFragment extends BaseFragment implements IConferenceEventBus {

    protected ConferenceActivityListener activityListener;
    /**
     * Set in onAttach. onActivityCreated and onDestroy both rely on onAttach having run first.
     */
    private LocalBroadcastManager broadcastManager = null;

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridarix.receiver.ConferenceCoreReceiver.ACTION_CONFERENCE_DATA_UPDATE_COMPLETED".equals(action)) {
                refreshView();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pridarix.receiver.ConferenceCoreReceiver.ACTION_CONFERENCE_DATA_UPDATE_COMPLETED");
        // Registered here and unregistered in onDestroy, so this receiver stays active across stop
        // and start. The event bus registration, by contrast, is dropped in onStop.
        broadcastManager.registerReceiver(updateReceiver, filter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ConferenceActivityListener) {
            activityListener = (ConferenceActivityListener) activity;
            broadcastManager = LocalBroadcastManager.getInstance(activity);
        } else {
            // Attaching to any other activity fails at once instead of leaving activityListener
            // null.
            throw new ClassCastException("error: activity must be implements interface "
                    + ConferenceActivityListener.class);
        }
    }
    
    /**
     * Receives a list of chosen file paths. Tabs that take files override this, and the rest
     * ignore the list.
     */
    public void onFilesSelected(ArrayList<String> selectedFiles) {
        // default : do nothing
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshView();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    protected abstract void refreshView();

}

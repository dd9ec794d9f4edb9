/*
 * Base for conference screens that redraw through refreshMessages on each resume and when a local
 * broadcast reports a conference data or camera status update. onContextReady requires the host to
 * implement ConferenceInfoProvider and keeps it as host for subclasses. onStart registers with
 * EventBus and the local broadcast manager, and onStop undoes both, so events arrive only while
 * the fragment is started.
 */
package com.pridarix.ui.conference.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.pridarix.BaseFragment;
import com.pridarix.callback.ConferenceInfoProvider;
import com.obvora.event.IConferenceEventBus;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public abstract class BaseConferenceFragment extends BaseFragment implements IConferenceEventBus {

    protected ConferenceInfoProvider host;

    /**
     * Set in onContextReady; onStart and onStop use it, so that callback has to come before
     * onStart.
     */
    private androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcastManager = null;

    private BroadcastReceiver conferenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only these two actions trigger a redraw; any other delivered action is ignored.
            if ("com.pridarix.receiver.ConferenceCoreReceiver.ACTION_CONFERENCE_DATA_UPDATE_COMPLETED".equals(action)) {
                refreshMessages();
            } else if ("com.pridarix.receiver.ConferenceCoreReceiver.ACTION_CAMERA_STATUS_UPDATE".equals(action)) {
                refreshMessages();
            }
        }
    };

    protected abstract void refreshMessages();

    @Override
    public void onResume() {
        super.onResume();
        refreshMessages();
    }

    @Override
    protected void onContextReady(Context context) {
        // A host without ConferenceInfoProvider fails here, before subclasses reach for host.
        if (!(context instanceof ConferenceInfoProvider)) {
            throw new ClassCastException("error: activity must be implements interface " + ConferenceInfoProvider.class);
        }
        host = (ConferenceInfoProvider) context;
        localBroadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction("com.pridarix.receiver.ConferenceCoreReceiver.ACTION_CONFERENCE_DATA_UPDATE_COMPLETED");
        ifilter.addAction("com.pridarix.receiver.ConferenceCoreReceiver.ACTION_MIC_STATUS_UPDATE");
        ifilter.addAction("com.pridarix.receiver.ConferenceCoreReceiver.ACTION_CAMERA_STATUS_UPDATE");
        localBroadcastManager.registerReceiver(conferenceReceiver, ifilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        localBroadcastManager.unregisterReceiver(conferenceReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Does nothing by default; subclasses that accept picked files override it.
     */
    public void handleSelectedFiles(ArrayList<String> result) {

    }
}

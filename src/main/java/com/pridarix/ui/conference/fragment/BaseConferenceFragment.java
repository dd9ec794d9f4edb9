/*
 * Base for conference fragments that need a ConferenceArgument in their arguments under
 * KEY_CONFERENCE_ARGUMENT; without it the host activity is closed. Subclasses redraw through
 * refreshView on every resume, and they receive event bus posts only between onStart and onStop.
 */
package com.pridarix.ui.conference.fragment;

import android.os.Bundle;

import com.pridarix.BaseFragment;
import com.pridarix.common.ConferenceArgument;
import com.obvora.event.IEventBus;

import de.greenrobot.event.EventBus;

public abstract class BaseConferenceFragment extends BaseFragment implements IEventBus {

    protected ConferenceArgument conferenceArgument;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must not be null here, so these fragments have to be created with an
        // arguments bundle.
        conferenceArgument = (ConferenceArgument) getArguments().getSerializable(
                "KEY_CONFERENCE_ARGUMENT");
        if (conferenceArgument == null) {
            this.showToast("参数不可为空");
            this.getActivity().finish();
        }
    }

    protected abstract void refreshView();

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
    
}

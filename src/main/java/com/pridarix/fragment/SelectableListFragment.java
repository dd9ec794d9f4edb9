/*
 * Base for multi-select contact lists. It binds the host context as a ContactSelectCallback and
 * has subclasses redraw their rows in refreshList.
 */
package com.pridarix.fragment;

import android.content.Context;

import app.logging.SystemUtils;
import com.pridarix.callback.ContactSelectCallback;

/**
 * Fragment with contact select/deselect support
 */
public abstract class SelectableListFragment extends ContactIndexFragment {

    protected ContactSelectCallback selectionListener;

    public abstract void refreshList();

    @Override
    protected void onContextReady(Context context) {
        // Any other context is rejected with a ClassCastException, so subclasses can use
        // selectionListener without null checks once this has run.
        if (context instanceof ContactSelectCallback) {
            selectionListener = (ContactSelectCallback) context;
        } else {
            throw new ClassCastException("the activity must be implements OnSelectedChangedListener interface");
        }
    }

    protected void hideKeyboard() {
        //隐藏键盘
        SystemUtils.hideKeyboard(this.getActivity());
    }

}

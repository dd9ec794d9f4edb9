/*
 * Adds to the contact base a selection callback taken from the host activity in onAttach, a
 * refreshData hook that subclasses implement to redraw after the selection changes elsewhere, and
 * a helper that hides the keyboard.
 */
package com.pridarix.ui.fragment;

import android.app.Activity;

import com.pridarix.listener.OnSelectedChangedListener;
import com.tornado.util.ContactsNavigator;

/**
 * 通讯录分组基础Fragment
 */
public abstract class BaseContactsSelectableFragment extends BaseContactsFragment {

    /**
     * 回调监听器
     */
    protected OnSelectedChangedListener selectedListener;

    public abstract void refreshData();

    /**
     * 隐藏键盘
     */
    protected void hideKeyboard() {
        ContactsNavigator.hideSoftInput(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to an activity that does not implement the listener fails at once with
        // ClassCastException, so subclasses can use selectedListener without a type check.
        if(activity instanceof  OnSelectedChangedListener) {
            selectedListener = (OnSelectedChangedListener) activity;
        } else {
            throw new ClassCastException("the activity must be implements OnSelectedChangedListener interface");
        }
    }

}

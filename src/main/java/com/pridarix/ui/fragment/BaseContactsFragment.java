/*
 * Wires a letter index strip to a contact list: touching a letter asks the adapter for the first
 * position of that section and scrolls the list there, and subclasses can hide the strip while
 * searching. initAlphabetView must run before setAlphabetHidden, because it sets the field that
 * setAlphabetHidden uses.
 */
package com.pridarix.ui.fragment;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.BaseFragment;
import com.pridarix.R;
import com.pridarix.adapter.contact.ContactIndexAdapter;
import com.pridarix.ui.view.AlphabetView;

/**
 * 通讯录分组基础Fragment
 */
public abstract class BaseContactsFragment extends BaseFragment {

    private AlphabetView alphabetView;

    protected void initAlphabetView(View view, final ListView listView, final ContactIndexAdapter<?> adapter) {
        alphabetView = view.findViewById(R.id.right_character_letter);
        TextView textView = view.findViewById(R.id.character_dialog);
        alphabetView.setTextView(textView);
        alphabetView.setOnTouchingLetterChangedListener(new AlphabetView.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Only the first character of the touched letter string is used as the section
                // key. A result of -1 means there is no entry for that letter, so the list stays
                // where it is.
                int position = adapter.getPositionForSection(s.charAt(0));
                if(position != -1) {
                    listView.setSelection(position);
                }
            }
        });
    }

    /**
     * 隐藏字母导航条
     * @param hidden 是否隐藏
     */
    protected void setAlphabetHidden(boolean hidden) {
        alphabetView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }
}

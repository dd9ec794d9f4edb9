/*
 * Base for contact list screens with a side letter index. initAlphabetView links the AlphabetView
 * to a ListView and a FilterableContactAdapter, and setAlphabetVisible toggles the index.
 */
package com.pridarix.fragment;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.BaseFragment;
import com.pridarix.R;
import com.pridarix.adapter2.FilterableContactAdapter;
import com.pridarix.ui.view.AlphabetView;

/**
 * Fragment with alphabet index view
 */
public abstract class ContactIndexFragment extends BaseFragment {
    private AlphabetView alphabetView;

    /**
     * The parameter means hidden: true makes the index invisible while it keeps its space. Call
     * this only after initAlphabetView, which assigns the view.
     */
    protected void setAlphabetVisible(boolean hidden) {
        alphabetView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    protected void initAlphabetView(View rootView, final ListView listView, final FilterableContactAdapter<?> adapter) {
        //初始化字母排序
        alphabetView  = (AlphabetView) rootView.findViewById(R.id.alphabet_view);
        TextView alphabetTv = (TextView)rootView.findViewById(R.id.alphabet_tv);
        alphabetView.setTextView(alphabetTv);
        alphabetView.setOnTouchingLetterChangedListener(new AlphabetView.OnLetterChangedListener() {

            @Override
            public void onLetterChanged(String s) {
                // Scrolls to the adapter's position for the first character of the touched letter.
                // A result of -1 means there is no such position, and the list stays where it is.
                int position = adapter.positionOfLetter(s.charAt(0));
                if(position != -1) {
                    listView.setSelection(position);
                }
            }
        });
    }

}

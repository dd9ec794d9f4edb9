/*
 * Shows the current user's custom group members for multi-selection. Tapping a member toggles its
 * selected flag and reports it to the host's OnSelectedChangedListener, whose existing selection
 * seeds the adapter. Member data reaches the adapter only through MemberLoader's data-changed
 * callback, which replaces the adapter data and redraws. The search box filters the adapter, and
 * refreshData redraws after the host changes the selection.
 */
package com.pridarix.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

import com.pridarix.R;
import com.pridarix.adapter.contact.MemberAdapter;
import com.pridarix.listener.OnSelectedChangedListener;
import com.pridarix.listener.SimpleTextWatcher;
import com.pridarix.model.contact.MemberItem;
import com.pridarix.model.contact.MemberLoader;
import com.obvora.data.account.session.SessionManager;

/**
 * 自定义群组成员列表（用于多选）
 */
public class CustomMemberSelectableFragment extends BaseContactsSelectableFragment {

    private EditText searchEditText;
    private ListView memberListView;
    private MemberAdapter memberAdapter;
    private MemberLoader memberLoader;

    @Override
    public void refreshData() {
        // Called by the host; it does nothing until onCreateView has created the adapter.
        if(memberAdapter != null) {
            memberAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_custom_members_selectable_layout, container, false);
            memberLoader = new MemberLoader(getActivity(), SessionManager.getInstance().getAccount().getUserId());
            searchEditText = contentView.findViewById(R.id.search_edittext);
            searchEditText.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // The watcher is attached before the adapter is built, so text changes that
                    // arrive earlier are skipped instead of failing.
                    if(memberAdapter != null) {
                        Filter filter = memberAdapter.getFilter();
                        // Empty text clears the filter so all members show again; neither branch
                        // uses the match count.
                        if (s.length() == 0) {
                            filter.filter("");
                        } else {
                            filter.filter(s.toString(), new Filter.FilterListener() {
                                @Override
                                public void onFilterComplete(int count) {

                                }
                            });
                        }
                    }
                }
            });

            memberListView = (ListView)contentView.findViewById(R.id.contact_listview);
            View emptyView = contentView.findViewById(R.id.empty_view);
            memberListView.setEmptyView(emptyView);

            // The direct cast relies on onAttach having already checked that the host implements
            // the listener.
            memberAdapter = new MemberAdapter(getActivity(), ((OnSelectedChangedListener)getActivity()).getSelectedItems());
            memberListView.setAdapter(memberAdapter);
            memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    MemberItem memberItem = (MemberItem) memberAdapter.getItem(position);
                    // The flag changes before the host is told, so the host sees the new state;
                    // one redraw follows either branch.
                    if(memberItem.isSelected()) {
                        memberItem.setSelected(false);
                        selectedListener.onItemDeselected(memberItem);
                    } else {
                        memberItem.setSelected(true);
                        selectedListener.onItemSelected(memberItem);
                    }
                    memberAdapter.notifyDataSetChanged();
                }
            });
            // Set after the adapter exists, because the callback writes into it. Each change
            // replaces the adapter's whole data set with the loader's current member list.
            memberLoader.setOnDataChangedListener(new MemberLoader.OnDataChangedListener() {
                @Override
                public void onDataChanged() {
                    memberAdapter.setData(memberLoader.getMembers());
                    memberAdapter.notifyDataSetChanged();
                }
            });
        }
        // A reused view may still be attached to its old container, so it is detached before being
        // returned again.
        ViewGroup rootView  = (ViewGroup) contentView.getParent();
        if (rootView  != null) {
            rootView.removeView(contentView);
        }
        return contentView;
    }
}

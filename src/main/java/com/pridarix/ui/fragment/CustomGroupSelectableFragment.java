/*
 * Shows the current user's custom groups in the same layout and with the same behaviour as the
 * plain group list. A tap opens the group's detail screen with its id and name, and the quick-add
 * button opens group creation. This class keeps no selection state and reports nothing to a
 * selection listener.
 */
package com.pridarix.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pridarix.BaseFragment;
import com.pridarix.R;
import com.pridarix.adapter.contact.GroupAdapter;
import com.pridarix.db.group.GroupManager;
import com.pridarix.model.contact.GroupInfo;
import com.pridarix.ui.CreateNewGroupActivity;
import com.pridarix.ui.CustomGroupDetailActivity;
import com.obvora.data.account.session.SessionManager;

import java.util.ArrayList;

/**
 * 自定义群组列表（用于多选的情景）
 */
public class CustomGroupSelectableFragment extends BaseFragment {

    private ListView groupListView;
    private GroupAdapter groupAdapter;
    private GroupManager groupManager;

    /**
     * Each call reads the session account's groups from GroupManager and swaps them into the
     * adapter wholesale. No groups means empty_view is shown.
     */
    private void loadGroups() {
        ArrayList<GroupInfo> items = groupManager.getGroups(SessionManager.getInstance().getAccount().getUserId());
        groupAdapter.setData(items);
        groupAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_custom_group_layout, container, false);
            // The manager, adapter and listeners are created only together with the first
            // inflation, so later onCreateView calls reuse all of them.
            groupManager = new GroupManager(getActivity());
            groupListView = (ListView)contentView.findViewById(R.id.group_listview);
            View emptyView = contentView.findViewById(R.id.empty_view);
            groupListView.setEmptyView(emptyView);
            groupAdapter = new GroupAdapter(getActivity());
            groupListView.setAdapter(groupAdapter);
            groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    GroupInfo groupItem = (GroupInfo) groupAdapter.getItem(position);
                    // Only the id and name go to the detail screen, not the GroupInfo object.
                    CustomGroupDetailActivity.start(getActivity(), groupItem.getId(), groupItem.getName());
                }
            });
            contentView.findViewById(R.id.quick_add_group_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CreateNewGroupActivity.start(getActivity());
                }
            });
        }
        // Detaches a reused view from its previous container, because a view can have only one
        // parent.
        ViewGroup rootView  = (ViewGroup) contentView.getParent();
        if (rootView  != null) {
            rootView.removeView(contentView);
        }

        return contentView;
    }

    @Override
    public void onStart() {
        // Reloads on every start, so the list reflects changes made on other screens once this
        // fragment becomes visible again.
        super.onStart();
        loadGroups();
    }
}

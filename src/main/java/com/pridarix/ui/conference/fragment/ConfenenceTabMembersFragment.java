/*
 * Lists conference members with roles first. Each refresh ranks every member against the core's
 * host, co-host and speaker ids, then sorts highest rank first. It then passes the total and
 * online counts and the list to the adapter. Refreshes come from resume, the data-update
 * broadcast, and member or file events. The layout is inflated once and reused.
 */
package com.pridarix.ui.conference.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridarix.R;
import com.pridarix.adapter.TabMembersRecycleViewAdapter;
import com.pridarix.ui.widget.DividerItemDecoration;
import com.obvora.data.ConferenceMember;
import com.obvora.data.conference.impl.ConferenceCore;
import com.obvora.event.ConferenceEvent;
import com.obvora.event.FileEvent;
import com.obvora.event.MemberEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ConfenenceTabMembersFragment extends BaseTabConferenceFragment {

    private RecyclerView recyclerView;
    private TabMembersRecycleViewAdapter adapter;
    private View emptyView;

    /**
     * Only the order of these four values matters: a higher rank sorts earlier.
     */
    private final int hostRank = 4;
    private final int coHostRank = 3;
    private final int speakerRank = 2;
    private final int viewerRank = 1;

    /**
     * Sorts by rank descending, so ranks 1, 4, 2 become 4, 2, 1. Equal ranks compare as 0, and the
     * stable sort keeps the core's order within each rank.
     */
    private final Comparator<ConferenceMember> rankComparator = new Comparator<ConferenceMember>() {
        @Override
        public int compare(ConferenceMember lhs, ConferenceMember rhs) {
            return lhs.getRank() > rhs.getRank() ? -1 : (lhs.getRank() == rhs.getRank() ? 0 : 1);
        }
    };
    
    public static Fragment newInstance() {
        ConfenenceTabMembersFragment fragment = new ConfenenceTabMembersFragment();
        return fragment;
    }

    @Override
    protected void refreshView() {
        ConferenceCore conferenceCore = activityListener.getConferenceCore();
        if (conferenceCore != null) {
            // Ranks are written onto the member objects, and this list is sorted in place.
            ArrayList<ConferenceMember> membersList = conferenceCore.getMembers();
            int online = 0;
            for (int idx = 0; idx < membersList.size(); idx++) {
                ConferenceMember member = membersList.get(idx);
                if (member.isOnline()) {
                    online++;
                }
                // Roles are checked in the order host, co-host, speaker, so someone holding
                // several roles gets the highest one. Everyone else becomes a viewer.
                if (TextUtils.equals(member.getUserId(), conferenceCore.getHostId())) {
                    member.setRank(hostRank);
                } else if (TextUtils.equals(member.getUserId(), conferenceCore.getCoHostId())) {
                    member.setRank(coHostRank);
                } else if (TextUtils.equals(member.getUserId(), conferenceCore.getSpeakerId())) {
                    member.setRank(speakerRank);
                } else {
                    member.setRank(viewerRank);
                }
            }
            Collections.sort(membersList, rankComparator);
            emptyView.setVisibility(membersList.size() == 0 ? View.VISIBLE : View.GONE);
            // Passes the total and the number online, for example 5 members with 3 online gives 5
            // and 3.
            adapter.setCounts(membersList.size(), online);
            adapter.setMembers(membersList);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_conftab_members_layout, container, false);
            emptyView = (View) contentView.findViewById(R.id.empty_view);
            recyclerView = (RecyclerView) contentView.findViewById(R.id.members_recyclerview);
            recyclerView.setHasFixedSize(true);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);

            adapter = new TabMembersRecycleViewAdapter(getActivity(), activityListener);
            recyclerView.setAdapter(adapter);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        }
        // A reused view may still sit in its previous container, and a view cannot have two
        // parents, so it is detached first.
        ViewGroup parent = (ViewGroup) contentView.getParent();
        if (parent != null) {
            parent.removeView(contentView);
        }
        return contentView;
    }

    @Override
    public void onEvent(ConferenceEvent event) {
        if (event instanceof MemberEvent) {
            refreshView();
        } else if (event instanceof FileEvent) {
            refreshView();
        }
    }
    
}

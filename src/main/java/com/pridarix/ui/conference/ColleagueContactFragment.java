/*
 * Shows the enterprise colleague list with pull-to-refresh and an alphabet index, and passes a
 * tapped colleague's name, phone and avatar URL to the hosting activity. onCreateView builds the
 * views once and fills the list from the loader's cached data; onViewCreated then starts an
 * incremental load, and a pull starts a full reload through requestRefresh. The loading flag is
 * set before each load and cleared by stopRefreshing in both task callbacks, so only one load runs
 * at a time and the spinner stays in step with it.
 */
package com.pridarix.ui.conference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pridarix.R;
import com.pridarix.adapter2.ColleagueAdapter;
import com.pridarix.adapter2.SelectionListener;
import com.pridarix.model.contact.ContactColleague;
import com.pridarix.model.contact.EnterpriseContactCache;
import com.pridarix.model.contact.EnterpriseContactLoader;
import com.pridarix.task.Task;
import com.pridarix.fragment.ContactIndexFragment;
import com.pridarix.ui.view.FootView;
import com.obvora.model.conference.SessionManager;

import app.logging.DensityUtils;

import java.util.ArrayList;

/**
 * 企业联系人
 */
public class ColleagueContactFragment extends ContactIndexFragment {
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private TextView emptyView;
    private FootView footerView;
    private EnterpriseContactCache colleagueManager;
    private ColleagueAdapter colleagueAdapter;
    /**
     * True while a load is in flight; onViewCreated, requestRefresh and the refresh listener use
     * it, and stopRefreshing is the only place that clears it.
     */
    private boolean loading = false;

    public static Fragment newInstance() {
        return new ColleagueContactFragment();
    }

    private void refreshList() {
        // Uses the loader's list as returned; the footer shows its size, so 12 colleagues give
        // 12个联系人.
        ArrayList<ContactColleague> data = colleagueManager.getContacts();
        colleagueAdapter.replaceItems(data);
        colleagueAdapter.notifyDataSetChanged();
        footerView.setFootContent(data.size() + "个联系人");
    }

    private void requestRefresh() {
        // Offline, the spinner is stopped and the flag cleared at once, so a pull with no network
        // doesn't leave the indicator spinning.
        if (!checkNetwork()) {
            stopRefreshing();
            return;
        }
        // A pull during a load returns without stopping the spinner; it stops when that load's run
        // or onCancel calls stopRefreshing.
        if (loading) {
            return;
        }
        loading = true;
        colleagueManager.loadAll(new Task() {
            @Override
            public void run() {
                refreshList();
                stopRefreshing();
            }

            @Override
            public void onCancel() {
                stopRefreshing();
            }
        });
    }

    private void stopRefreshing() {
        loading = false;
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onCreateView has already run, so colleagueManager and swipeRefreshLayout exist; setting
        // loading first keeps a pull from starting loadAll until this incremental load ends.
        loading = true;
        colleagueManager.loadIncremental(new Task() {
            @Override
            public void run() {
                refreshList();
                stopRefreshing();
            }

            @Override
            public void onCancel() {
                stopRefreshing();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_contact_colleague, container, false);
            if (colleagueManager == null) {
                colleagueManager = new EnterpriseContactLoader(SessionManager.getInstance().getUser().getUserId());
            }

            listView = (ListView) rootView.findViewById(R.id.lv_contact);
            emptyView = (TextView) rootView.findViewById(R.id.tv_no_contact);
            listView.setEmptyView(emptyView);

            // 底部脚布局
            footerView = new FootView(getActivity());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    DensityUtils.dpToPx(100.0F, getActivity()));
            footerView.setLayoutParams(params);
            // 增加脚布局
            listView.addFooterView(footerView, null, false);

            colleagueAdapter = new ColleagueAdapter(getActivity());
            listView.setAdapter(colleagueAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ContactColleague contact = (ContactColleague) colleagueAdapter.getItem(position);
                    if (getActivity() instanceof SelectionListener) {
                        ((SelectionListener) getActivity()).onSelected(contact.getName(), contact.getPhone(), contact.getAvatarUrl());
                    }
                }
            });

            swipeRefreshLayout = rootView.findViewById(R.id.swipe_container);
            swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light,
                    android.R.color.holo_red_light,
                    android.R.color.holo_red_light,
                    android.R.color.holo_red_light);
            // loading is checked here and again in requestRefresh, so a pull during any load
            // starts nothing new.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (!loading) {
                        requestRefresh();
                    }
                }
            });

            // Cached data is shown at once, before the load started in onViewCreated or by a pull
            // replaces it.
            colleagueManager.loadFromCache();

            refreshList();
        }

        // The cached tree must leave its old container before it is returned, since a view can
        // hold only one parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

}

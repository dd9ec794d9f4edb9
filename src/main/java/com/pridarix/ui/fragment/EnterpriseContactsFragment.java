/*
 * Shows the enterprise directory as a searchable list, with a footer that counts contacts and a
 * swipe-to-refresh gesture. The view is inflated once and kept in contentView. On that first build
 * a ContactsSource is chosen, its cached contacts are shown, and onViewCreated then starts a full
 * load. Each successful load or refresh ends in refreshList, which copies the source's contacts
 * into the adapter and rewrites the footer. Every outcome ends in stopRefreshing, which clears the
 * shared refreshing flag so the next swipe can start a refresh. The search box only filters the
 * adapter and never changes the source.
 */
package com.pridarix.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.BaseFragment;
import com.pridarix.R;
import com.pridarix.adapter.contact.EnterpriseContactsAdapter;
import com.pridarix.callback.ContactsLoadCallback;
import com.pridarix.dcxg.EnterpriseContactsRepository;
import com.pridarix.storage.LocalContactsReader;
import com.pridarix.model.contact.ContactRepository;
import com.pridarix.model.contact.ContactsSource;
import com.pridarix.model.contact.EnterpriseContact;
import com.pridarix.listener.SimpleTextWatcher;
import com.pridarix.ui.EnterpriseContactDetailActivity;
import com.pridarix.ui.view.ContactsFooterView;
import com.obvora.data.DirectoryUser;
import com.obvora.data.account.session.SessionManager;
import com.obvora.log.Logger;
import com.tornado.util.DisplayUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class EnterpriseContactsFragment extends BaseFragment {
    private ListView contactListView;
    private EnterpriseContactsAdapter adapter;
    private ContactsFooterView footerView;
    private EditText searchEditText;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView emptyView;
    /**
     * Chosen once in onCreateView: a local-directory repository when the user has one and it
     * parses, otherwise a ContactRepository for the user's enterprise.
     */
    private ContactsSource contactsRepository;
    /**
     * True while a load or refresh is in flight; both the swipe listener and refreshContacts check
     * it, so a second request is not started on top of the first.
     */
    private boolean refreshing = false;


    public static Fragment newInstance() {
        Fragment fragment = new EnterpriseContactsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Clears the flag and the swipe spinner together, so the spinner does not stay up after the
     * guard has been released.
     */
    private void stopRefreshing() {
        refreshing = false;
        swipeRefreshLayout.setRefreshing(false);
    }

    private void refreshContacts() {
        // With no network, the spinner the user just pulled is taken down at once and nothing is
        // requested.
        if (!isNetworkAvailable()) {
            stopRefreshing();
            return;
        }

        if (!refreshing) {
            refreshing = true;
            contactsRepository.refresh(new ContactsLoadCallback() {
                @Override
                public void onSuccess() {
                    refreshList();
                    stopRefreshing();
                }

                @Override
                public void onFailure() {
                    stopRefreshing();
                }
            });
        }
    }

    /**
     * Hands the source's whole current list to the adapter; the footer shows the unfiltered size,
     * e.g. 42 contacts give "42个联系人".
     */
    private void refreshList() {
        ArrayList<EnterpriseContact> contacts = contactsRepository.getContacts();
        adapter.setContacts(contacts);
        adapter.notifyDataSetChanged();
        footerView.setFootContent(contacts.size() + "个联系人");
    }

    /**
     * Builds the view only while contentView is still null; later calls reuse it and only detach
     * it from its old parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_enterprise_contact_layout, container, false);

            //重新加载本地数据
            if (SessionManager.getInstance().getCurrentUser().usesLocalDirectory()) {
                // Any failure reading or parsing the local directory is logged and leaves the
                // field null, so the enterprise repository below is used instead.
                try {
                    LocalContactsReader contactsReader = new LocalContactsReader(getActivity());
                    String results = contactsReader.read();
                    JSONObject json = new JSONObject(results);
                    DirectoryUser user = DirectoryUser.fromJson(json);
                    contactsRepository = new EnterpriseContactsRepository(getActivity(), user);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

            if (null == contactsRepository)
                contactsRepository = new ContactRepository(SessionManager.getInstance().getCurrentUser().getEnterprise());

            searchEditText = (EditText) contentView.findViewById(R.id.search_edittext);
            searchEditText.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(final Editable s) {
                    final Filter f = adapter.getFilter();
                    // An empty query restores the full list and resets the empty-view text; the
                    // footer then shows the source's total rather than the filter's count.
                    if (s.length() == 0)
                    {
                        f.filter("", new Filter.FilterListener() {
                            @Override
                            public void onFilterComplete(int count) {
                                footerView.setFootContent(contactsRepository.getContacts().size() + "个联系人");
                            }
                        });
                        emptyView.setText(R.string.tips_no_enterprise_contact);
                    }
                    else {
                        // For a non-empty query the empty view says that nothing matched, and the
                        // footer shows the number of matches once the asynchronous filter
                        // completes.
                        emptyView.setText(R.string.tips_enterprise_not_found);
                        f.filter(s.toString(), new Filter.FilterListener() {
                            @Override
                            public void onFilterComplete(int count) {
                                footerView.setFootContent(count + "个联系人");
                            }
                        });
                    }
                }
            });
            contactListView = (ListView) contentView.findViewById(R.id.contact_listview);
            emptyView = (TextView) contentView.findViewById(R.id.empty_view);
            contactListView.setEmptyView(emptyView);

            // 底部显示联系人总数
            footerView = new ContactsFooterView(getActivity());
            // Width -1 is MATCH_PARENT; the height is 100dp converted to pixels for the current
            // screen.
            footerView.setLayoutParams(new AbsListView.LayoutParams(-1, DisplayUtil.dpToPx(100.0F, getActivity())));
            // Passing false makes the footer unselectable, so clicks reach only contact rows.
            contactListView.addFooterView(footerView, null, false);

            adapter = new EnterpriseContactsAdapter(getActivity());
            contactListView.setAdapter(adapter);
            contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions map straight to adapter items because the list has no header
                    // views.
                    EnterpriseContact contact = (EnterpriseContact) adapter.getItem(position);
                    EnterpriseContactDetailActivity.start(getActivity(), contact);
                }
            });
            swipeRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.swipe_container);
            swipeRefreshLayout.setColorSchemeResources(
                    android.R.color.holo_red_light,
                    android.R.color.holo_red_light,
                    android.R.color.holo_red_light,
                    android.R.color.holo_red_light);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Ignored while the initial load or an earlier refresh is still running.
                    if (!refreshing) refreshContacts();
                }
            });

            // Shows cached contacts right away, so the list is filled while the load started in
            // onViewCreated is outstanding.
            contactsRepository.loadCache();
            refreshList();
        }
        // A View can have only one parent, so the kept contentView is removed from the container
        // it was attached to before it is returned again.
        ViewGroup parent = (ViewGroup) contentView.getParent();
        if (parent != null)
            parent.removeView(contentView);

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Marks a load as running so that a swipe during this first load does not start a parallel
        // refresh; both callbacks release the flag through stopRefreshing.
        refreshing = true;
        contactsRepository.load(new ContactsLoadCallback() {
            @Override
            public void onSuccess() {
                refreshList();
                stopRefreshing();
            }

            @Override
            public void onFailure() {
                stopRefreshing();
            }
        });
    }
}

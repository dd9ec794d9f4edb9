/*
 * Lets the user pick enterprise contacts, or a typed phone number that matches no one, and passes
 * each pick to selectedListener. The adapter is seeded with the host activity's selected contacts,
 * so the host must implement OnSelectedChangedListener. The view is built once: a ContactsSource
 * is chosen, its cached contacts are shown, and onViewCreated then starts a load whose success
 * replaces the list through refreshList. Searching filters the adapter. When a search finds
 * nothing and the text looks like a phone number, an extra row offers to add that number directly.
 */
package com.pridarix.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.adapter.contact.SelectableContactsAdapter;
import com.pridarix.callback.ContactsLoadCallback;
import com.pridarix.dcxg.EnterpriseContactsRepository;
import com.pridarix.storage.LocalContactsReader;
import com.pridarix.model.contact.ContactAddTask;
import com.pridarix.model.contact.ContactInfo;
import com.pridarix.model.contact.ContactRepository;
import com.pridarix.model.contact.ContactsSource;
import com.pridarix.model.contact.EnterpriseContact;
import com.pridarix.listener.OnSelectedChangedListener;
import com.pridarix.listener.SimpleTextWatcher;
import com.pridarix.ui.view.ContactsFooterView;
import com.obvora.data.DirectoryUser;
import com.obvora.data.account.session.SessionManager;
import com.obvora.log.Logger;
import com.tornado.util.DisplayUtil;
import com.tornado.util.StringUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class EnterpriseContactsSelectableFragment extends BaseContactsSelectableFragment {
    private ListView contactListView;
    private SelectableContactsAdapter adapter;
    private ContactsFooterView footerView;
    private EditText searchEditText;
    private TextView emptyView;
    private View extraLayout;
    private TextView extraPhoneText;
    private Button extraAddButton;
    /**
     * Chosen once in onCreateView; falls back to a ContactRepository for the user's enterprise
     * when there is no local directory or it cannot be read.
     */
    private ContactsSource contactsRepository;

    public static BaseContactsSelectableFragment newInstance() {
        BaseContactsSelectableFragment fragment = new EnterpriseContactsSelectableFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaces the adapter's list with the source's contacts and shows their total in the footer,
     * e.g. 15 contacts give "15个联系人".
     */
    private void refreshList() {
        ArrayList<EnterpriseContact> contacts = contactsRepository.getContacts();
        adapter.setContacts(contacts);
        adapter.notifyDataSetChanged();
        footerView.setFootContent(contacts.size() + "个联系人");
    }

    @Override
    public void refreshData() {
        // Only redraws the rows from the adapter's current data; the null check covers calls made
        // before onCreateView has built the adapter.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_enterprise_contact_selectable_layout, container, false);

            //重新加载本地数据
            if (SessionManager.getInstance().getCurrentUser().usesLocalDirectory()) {
                // A failure reading or parsing the local directory is only logged, which leaves
                // the field null for the fallback below.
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
                    // Clearing the search restores every row and hides the add-number row, with
                    // its button disabled so a stale number cannot be added.
                    if (s.length() == 0) {
                        f.filter("", new Filter.FilterListener() {
                            @Override
                            public void onFilterComplete(int count) {
                                footerView.setFootContent(count + "个联系人");
                            }
                        });
                        emptyView.setText(R.string.tips_no_enterprise_contact);
                        extraLayout.setVisibility(View.GONE);
                        extraAddButton.setEnabled(false);
                    } else {
                        emptyView.setText(R.string.tips_enterprise_not_found);

                        f.filter(s.toString(), new Filter.FilterListener() {
                            @Override
                            public void onFilterComplete(int count) {
                                footerView.setFootContent(count + "个联系人");

                                String phone = s.toString();
                                //如果没有找到联系人，则给出额外的添加
                                if (count == 0 && StringUtils.isPhoneNumber(phone)) {
                                    extraLayout.setVisibility(View.VISIBLE);

                                    boolean inList = adapter.contains(phone);
                                    boolean inSelection = selectedListener.isAdded(phone);
                                    // The suffix marks a number that is already in the list or
                                    // already selected.
                                    extraPhoneText.setText(phone + ((inList | inSelection) ? " (已添加)" : ""));
                                    // Enabled only for queries longer than six characters that are
                                    // neither listed nor selected; a six-digit number shows the
                                    // row, but its button stays disabled.
                                    extraAddButton.setEnabled(s.length() > 6 && !inList && !inSelection);
                                } else {
                                    extraLayout.setVisibility(View.GONE);
                                    extraAddButton.setEnabled(false);
                                }
                            }
                        });
                    }
                }
            });
            extraLayout = contentView.findViewById(R.id.extra_layout);
            extraPhoneText = (TextView) contentView.findViewById(R.id.extra_phone_txtview);
            extraAddButton = (Button) contentView.findViewById(R.id.extra_add_btn);
            extraAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phone = searchEditText.getText().toString();
                    // The typed number is passed as both arguments of ContactInfo.
                    selectedListener.add(new ContactAddTask(new ContactInfo(phone, phone)));
                    // Clearing the text fires afterTextChanged with an empty query, which hides
                    // the extra row and disables the button again.
                    searchEditText.setText("");
                    hideKeyboard();
                }
            });

            contactListView = (ListView) contentView.findViewById(R.id.contact_listview);
            emptyView = (TextView) contentView.findViewById(R.id.empty_view);
            contactListView.setEmptyView(emptyView);

            // 底部显示联系人总数
            footerView = new ContactsFooterView(getActivity());
            footerView.setLayoutParams(new AbsListView.LayoutParams(-1, DisplayUtil.dpToPx(100.0F, getActivity())));
            contactListView.addFooterView(footerView, null, false);

            // The cast requires the host activity to implement OnSelectedChangedListener,
            // otherwise it throws ClassCastException.
            adapter = new SelectableContactsAdapter(getActivity(), ((OnSelectedChangedListener) getActivity()).getSelectedContacts());
            contactListView.setAdapter(adapter);
            contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    EnterpriseContact contact = (EnterpriseContact) adapter.getItem(position);
                    // Toggles the contact's own flag and mirrors the change into selectedListener
                    // so the two stay in step; notifyDataSetChanged then redraws the check state.
                    if (contact.isSelected()) {
                        contact.setSelected(false);
                        selectedListener.remove(contact);
                    } else {
                        contact.setSelected(true);
                        selectedListener.add(contact);
                    }
                    adapter.notifyDataSetChanged();
                }
            });

            contactListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard();
                    // Returning false leaves the event unconsumed, so scrolling and item clicks
                    // still work after the keyboard is hidden.
                    return false;
                }
            });

            // Cached contacts fill the list at once, before the load started in onViewCreated
            // finishes.
            contactsRepository.loadCache();
            refreshList();
        }
        // The kept view may still belong to an earlier container, and a View can have only one
        // parent, so it is detached first.
        ViewGroup parent = (ViewGroup) contentView.getParent();
        if (parent != null)
            parent.removeView(contentView);

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs on every view creation; on success the list is replaced with the freshly loaded
        // contacts.
        contactsRepository.load(new ContactsLoadCallback() {
            @Override
            public void onSuccess() {
                refreshList();

            }
        });
    }
}

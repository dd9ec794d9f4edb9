/*
 * Shows the phone's address-book contacts in an indexed list with a search box, a count footer and
 * a letter strip, and opens a detail screen when a contact is tapped. The view is built once and
 * reused across onCreateView calls. Each onResume checks the contacts permission: with it,
 * contacts load through ContactLoader only while the adapter is still empty; without it, the
 * permission is requested and loadContacts runs from onPermissionsGranted. Typing filters the
 * adapter asynchronously, and each filter result rewrites the footer count.
 */
package com.pridarix.ui.fragment;

import android.Manifest;
import android.app.Fragment;
import android.os.Bundle;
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

import com.pridarix.R;
import com.pridarix.adapter.contact.ContactAdapter;
import com.pridarix.listener.SimpleTextWatcher;
import com.pridarix.model.contact.ContactItem;
import com.pridarix.model.contact.ContactLoader;
import com.pridarix.service.ExtraTaskIntentService;
import com.pridarix.ui.LogcalContactDetailActivity;
import com.pridarix.ui.view.ContactsFooterView;
import com.obvora.data.account.session.SessionManager;
import com.tornado.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 手机通讯录列表
 */
public class CellphoneContactsFragment extends BaseContactsFragment {

    private EditText searchEditText;
    private ListView contactListView;
    private TextView emptyView;
    private ContactAdapter contactAdapter;
    private ContactsFooterView footerView;
    private ContactLoader contactLoader;

    /**
     * Links the permission request made in checkPermissionAndLoad to the result handled in
     * onPermissionsGranted.
     */
    private final int requestCode = 100;

    public static Fragment newInstance() {
        return new CellphoneContactsFragment();
    }

    /**
     * Reads the contacts right after load returns, hands them to the adapter and shows their
     * count; for example, 42 items give the footer "42个联系人". The data-changed listener only
     * redraws and does not set new data. The extra task service is started after every load.
     */
    private void loadContacts() {
        contactLoader.load();
        ArrayList<ContactItem> contactItems = contactLoader.getContacts();
        contactAdapter.setData(contactItems);
        contactAdapter.notifyDataSetChanged();
        footerView.setFootContent(contactItems.size() + "个联系人");
        contactLoader.setOnDataChangedListener(new ContactLoader.OnDataChangedListener() {
            @Override
            public void onDataChanged() {
                contactAdapter.notifyDataSetChanged();
            }
        });
        ExtraTaskIntentService.start(getActivity());
    }

    private void checkPermissionAndLoad() {
        if(EasyPermissions.hasPermissions(getActivity(), new String[] { Manifest.permission.READ_CONTACTS })) {
            // The count check stops each resume from reloading. The footer is added to the
            // ListView, not the adapter, so zero means either nothing has loaded yet or the
            // address book is empty; in the empty case, a load is tried again on every resume.
            if(contactAdapter.getCount() == 0) {
                loadContacts();
            }
        } else {
            EasyPermissions.requestPermissions(getActivity(), "没有通讯录权限，无法查看通讯录人员信息", requestCode, Manifest.permission.READ_CONTACTS);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        // Results for any other request code are ignored here.
        if(requestCode == this.requestCode) {
            loadContacts();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        // The dialog appears only when a permission was permanently denied; after an ordinary
        // denial, nothing is shown.
        if(EasyPermissions.somePermissionPermanentlyDenied(getActivity(), perms)) {
            showStoragePermissionDialog(getActivity(), null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // contentView is kept on the instance, so when the fragment's view is recreated it reuses
        // the same views, adapter and loader instead of inflating again.
        if(contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_cellphone_contacts_layout, container, false);
            contactLoader = new ContactLoader(getActivity(), SessionManager.getInstance().getAccount().getUserId());
            searchEditText = contentView.findViewById(R.id.search_edittext);
            searchEditText.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    Filter filter = contactAdapter.getFilter();
                    // Empty text restores the full list, the letter strip and the permission hint,
                    // since an empty full list means nothing was loaded. Non-empty text hides the
                    // strip and switches the hint to not-found.
                    if(s.length() == 0) {
                        setAlphabetHidden(false);
                        emptyView.setText(R.string.tips_contact_permissions);
                        // The footer is updated in the FilterListener because Filter does its work
                        // on a worker thread and reports the match count only when filtering has
                        // finished.
                        filter.filter("", new Filter.FilterListener() {
                            @Override
                            public void onFilterComplete(int count) {
                                footerView.setFootContent(count + "个联系人");
                            }
                        });
                    } else {
                        setAlphabetHidden(true);
                        emptyView.setText(R.string.tips_contact_not_found);
                        filter.filter(s.toString(), new Filter.FilterListener() {
                            @Override
                            public void onFilterComplete(int count) {
                                footerView.setFootContent(count + "个联系人");
                            }
                        });
                    }
                }
            });

            contactListView = (ListView)contentView.findViewById(R.id.contact_listview);
            emptyView = (TextView)contentView.findViewById(R.id.empty_view);
            contactListView.setEmptyView(emptyView);
            footerView = new ContactsFooterView(getActivity());
            // The footer is a fixed 80dp high, converted to pixels for the current screen density.
            footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtil.dp2px(80, getActivity())));
            // The footer is added as not selectable, so taps on it are not delivered as item
            // clicks.
            contactListView.addFooterView(footerView, null, false);

            contactAdapter = new ContactAdapter(getActivity());
            contactListView.setAdapter(contactAdapter);
            contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // There is no header and the footer cannot be clicked, so position indexes the
                    // adapter's current, possibly filtered, items directly.
                    ContactItem contactItem = (ContactItem) contactAdapter.getItem(position);
                    LogcalContactDetailActivity.start(getActivity(), contactItem);
                }
            });
            initAlphabetView(contentView, contactListView, contactAdapter);
        }
        // A reused view may still be attached to its previous container, and a view can have only
        // one parent, so it is detached before being returned.
        ViewGroup rootView  = (ViewGroup) contentView.getParent();
        if (rootView  != null) {
            rootView.removeView(contentView);
        }
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkPermissionAndLoad();
    }
}

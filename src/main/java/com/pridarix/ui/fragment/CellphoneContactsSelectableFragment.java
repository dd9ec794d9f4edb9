/*
 * Multi-select variant of the phone contact list: tapping a contact toggles its selected flag and
 * reports the change to the host activity's OnSelectedChangedListener, whose current selection
 * also seeds the adapter. When a search matches nothing and the text is a valid phone number, an
 * extra row lets the user add that raw number as a new contact task. Contacts load in
 * onViewCreated after a permission check, and onResume loads again only when permission is granted
 * and the adapter is empty. refreshData redraws the list after the host changes the selection.
 */
package com.pridarix.ui.fragment;

import android.Manifest;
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
import com.pridarix.adapter.contact.ContactSelectableAdapter;
import com.pridarix.listener.OnSelectedChangedListener;
import com.pridarix.listener.SimpleTextWatcher;
import com.pridarix.model.contact.ContactAddTask;
import com.pridarix.model.contact.ContactInfo;
import com.pridarix.model.contact.ContactItem;
import com.pridarix.model.contact.ContactLoader;
import com.pridarix.ui.view.ContactsFooterView;
import com.obvora.data.account.session.SessionManager;
import com.tornado.util.DisplayUtil;
import com.tornado.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 手机通讯录列表（用于多选）
 */
public class CellphoneContactsSelectableFragment extends BaseContactsSelectableFragment {

    private EditText searchEditText;
    private ListView contactListView;
    private TextView emptyView;
    private ContactSelectableAdapter contactAdapter;
    private ContactsFooterView footerView;
    private ContactLoader contactLoader;

    private View extraLayout;
    private TextView extraPhoneText;
    private Button addButton;

    /**
     * Links the permission request in checkPermissionAndLoad to the result handled in
     * onPermissionsGranted.
     */
    private final int requestCode = 100;

    /**
     * An empty arguments Bundle is attached, so getArguments() on this fragment is non-null.
     */
    public static BaseContactsSelectableFragment newInstance() {
        BaseContactsSelectableFragment fragment = new CellphoneContactsSelectableFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Unlike the plain contact list, this sets no data-changed listener and starts no background
     * service; it only fills the adapter and writes the loaded count into the footer.
     */
    private void loadContacts() {
        contactLoader.load();
        ArrayList<ContactItem> contactItems = contactLoader.getContacts();
        contactAdapter.setData(contactItems);
        contactAdapter.notifyDataSetChanged();
        footerView.setFootContent(contactItems.size() + "个联系人");
    }

    /**
     * Called from onViewCreated each time the view is created, so with permission it reloads every
     * time, whereas onResume skips an adapter that is not empty.
     */
    private void checkPermissionAndLoad() {
        if(EasyPermissions.hasPermissions(getActivity(), new String[] { Manifest.permission.READ_CONTACTS })) {
            loadContacts();
        } else {
            EasyPermissions.requestPermissions(getActivity(), "没有通讯录权限，无法查看通讯录人员信息", requestCode, Manifest.permission.READ_CONTACTS);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        if(requestCode == this.requestCode) {
            loadContacts();
        }
    }

    @Override
    public void refreshData() {
        // The adapter exists only after the first onCreateView, so a refresh before that does
        // nothing.
        if(contactAdapter != null) {
            contactAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        if(EasyPermissions.somePermissionPermanentlyDenied(getActivity(), perms)) {
            showStoragePermissionDialog(getActivity(), null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_cellphone_contacts_selectable_layout, container, false);
            contactLoader = new ContactLoader(getActivity(), SessionManager.getInstance().getAccount().getUserId());
            searchEditText = contentView.findViewById(R.id.search_edittext);
            searchEditText.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(final Editable s) {
                    Filter filter = contactAdapter.getFilter();
                    // Clearing the search hides the add-number row and restores the letter strip
                    // and the permission hint, along with the full list.
                    if(s.length() == 0) {
                        filter.filter("", new Filter.FilterListener() {
                            @Override
                            public void onFilterComplete(int count) {
                                footerView.setFootContent(count + "个联系人");
                            }
                        });
                        emptyView.setText(R.string.tips_contact_permissions);
                        setAlphabetHidden(false);
                        extraLayout.setVisibility(View.GONE);
                    } else {
                        emptyView.setText(R.string.tips_contact_not_found);
                        setAlphabetHidden(true);
                        filter.filter(s.toString(), new Filter.FilterListener() {
                            @Override
                            public void onFilterComplete(int count) {
                                footerView.setFootContent(count + "个联系人");
                                // The text is read inside the callback, after filtering has
                                // finished; s is declared final so this anonymous listener can
                                // capture it.
                                String text = s.toString();
                                // 无匹配联系人且输入为号码时，提供直接添加该号码的入口
                                if(count == 0 && StringUtils.isValidPhone(text)) {
                                    extraLayout.setVisibility(View.VISIBLE);
                                    // A number already in the list or already in the host's
                                    // selection is labelled " (已添加)" and cannot be added. The
                                    // button also needs more than six characters, so a valid
                                    // six-character number shows the row with the button disabled.
                                    boolean isExist = contactAdapter.isContactAdded(text);
                                    boolean isSelected = selectedListener.isContactSelected(text);
                                    extraPhoneText.setText(text + (isExist | isSelected ? " (已添加)" : ""));
                                    addButton.setEnabled(s.length() > 6 && !isExist && !isSelected);
                                } else {
                                    // Any match, or text that is not a valid phone number, hides
                                    // the row and disables the button.
                                    extraLayout.setVisibility(View.GONE);
                                    addButton.setEnabled(false);
                                }
                            }
                        });
                    }
                }
            });

            extraLayout = contentView.findViewById(R.id.extra_layout);
            extraPhoneText = contentView.findViewById(R.id.extra_phone_txtview);
            addButton = contentView.findViewById(R.id.extra_add_btn);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The number is read again from the search box, and the same string is passed
                    // as both ContactInfo arguments.
                    String phone = searchEditText.getText().toString();
                    selectedListener.onItemSelected(new ContactAddTask(new ContactInfo(phone, phone)));
                    // Clearing the text runs afterTextChanged with empty input, which restores the
                    // full list and hides the add row.
                    searchEditText.setText("");
                    hideKeyboard();
                }
            });

            contactListView = (ListView)contentView.findViewById(R.id.contact_listview);
            emptyView = (TextView)contentView.findViewById(R.id.empty_view);
            contactListView.setEmptyView(emptyView);
            footerView = new ContactsFooterView(getActivity());
            // The footer here is 100dp high.
            footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtil.dp2px(100, getActivity())));
            contactListView.addFooterView(footerView, null, false);

            // The adapter is built from the host's current selection. The direct cast relies on
            // onAttach having already checked that the activity implements the listener.
            contactAdapter = new ContactSelectableAdapter(getActivity(), ((OnSelectedChangedListener)getActivity()).getSelectedItems());
            contactListView.setAdapter(contactAdapter);
            contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ContactItem contactItem = (ContactItem) contactAdapter.getItem(position);
                    // The item's flag is flipped before the host is notified, so the host sees the
                    // new state; a single redraw after either branch updates the check mark.
                    if(contactItem.isSelected()) {
                        contactItem.setSelected(false);
                        selectedListener.onItemDeselected(contactItem);
                    } else {
                        contactItem.setSelected(true);
                        selectedListener.onItemSelected(contactItem);
                    }
                    contactAdapter.notifyDataSetChanged();
                }
            });
            contactListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch on the list hides the keyboard. Returning false lets the list
                    // still handle scrolls and clicks.
                    hideKeyboard();
                    return false;
                }
            });
            initAlphabetView(contentView, contactListView, contactAdapter);
        }
        ViewGroup rootView  = (ViewGroup) contentView.getParent();
        if (rootView  != null) {
            rootView.removeView(contentView);
        }
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first display onViewCreated runs before onResume, so with permission the list is
        // already filled here and no second load happens.
        if(EasyPermissions.hasPermissions(getActivity(), new String[] { Manifest.permission.READ_CONTACTS })
                && contactAdapter.getCount() == 0) {
            loadContacts();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        checkPermissionAndLoad();
    }
}

/*
 * Shows the device address book as a checkable, letter-indexed list for picking several contacts,
 * and reports each toggle to the host through the inherited selectionListener. onCreateView builds
 * the view, adapter and search handling once. onViewCreated checks READ_CONTACTS and either loads
 * through CellphoneContactManager or requests the permission with code 100; onResume reloads only
 * if access is allowed and the list is still empty. When a search finds nothing and the keyword
 * validates as a phone number, an add panel lets the user select that bare number as a new
 * Contact.
 */
package com.pridarix.fragment;

import android.Manifest;
import android.os.Build;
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

import app.logging.DensityUtils;
import app.logging.Validator;
import com.pridarix.BaseFragment;
import com.pridarix.R;
import com.pridarix.adapter2.CheckableContactAdapter;
import com.pridarix.callback.ContactSelectCallback;
import com.pridarix.callback.SimpleTextWatcher;
import com.pridarix.model.contact.CellphoneContact;
import com.pridarix.model.contact.CellphoneContactManager;
import com.pridarix.model.contact.Contact;
import com.pridarix.model.contact.ContactSelectable;
import com.pridarix.ui.view.FootView;
import com.obvora.model.conference.SessionManager;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 通讯录-多选
 */
public class SelectContactsFragment extends SelectableListFragment {

    /**
     * Created in onCreateView for the current user; loadContacts fills it from the phone book.
     */
    private CellphoneContactManager contactManager;
    private EditText searchEditText;
    private TextView emptyTipView;
    private ListView contactListView;
    private CheckableContactAdapter selectContactAdapter;
    private View addPanel;
    private TextView addText;
    private Button addButton;
    private FootView footerView;

    /**
     * Uses the adapter and footer from onCreateView, so it must run after it. It replaces the
     * adapter's rows in full on each call.
     */
    private void loadContacts() {
        //加载联系人列表
        contactManager.loadContacts();
        ArrayList<CellphoneContact> contacts = contactManager.getContacts();
        selectContactAdapter.replaceItems(contacts);
        selectContactAdapter.notifyDataSetChanged();

        //更新页脚的联系人数
        footerView.setFootContent(contacts.size() + "个联系人");
    }

    /**
     * Returns the fragment with empty arguments; nothing is read back from them.
     */
    public static SelectableListFragment newInstance() {
        SelectContactsFragment fragment = new SelectContactsFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Called from onViewCreated. Below API 23, permission is granted at install time, so the check
     * passes directly. When allowed, it loads even if the list already has rows.
     */
    private void checkPermissionAndLoad() {
        boolean permitted = Build.VERSION.SDK_INT < 23 || EasyPermissions.hasPermissions(this.getActivity(), Manifest.permission.READ_CONTACTS);
        if (permitted) {
            loadContacts();
        } else {
            EasyPermissions.requestPermissions(this.getActivity(), "没有通讯录权限，无法查看通讯录人员信息", 100, Manifest.permission.READ_CONTACTS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repeats the permission test without requesting anything, so a denied state does nothing
        // here. The empty-adapter test avoids reloading a filled list.
        boolean permitted = Build.VERSION.SDK_INT < 23 || EasyPermissions.hasPermissions(this.getActivity(), Manifest.permission.READ_CONTACTS);
        if (permitted) {
            if (selectContactAdapter.getCount() == 0) {
                loadContacts();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs once the view and adapter exist, which loadContacts relies on.
        checkPermissionAndLoad();
    }

    /**
     * 刷新列表界面
     */
    @Override
    public void refreshList() {
        //刷新适配器
        if (selectContactAdapter != null) {
            // Redraws the check marks after the host changes the selection. The adapter is null
            // until onCreateView has run.
            selectContactAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, final List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        // Matches the code 100 passed in checkPermissionAndLoad.
        if (requestCode == 100) {
            loadContacts();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);

        // The dialog appears only for a permanent denial, when the system prompt will no longer
        // show.
        if (EasyPermissions.somePermissionPermanentlyDenied(this.getActivity(), perms)) {
            BaseFragment.showStoragePermissionDialog(getActivity(), null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_broadcast_list, container, false);

            //初始化通讯录存取器
            contactManager = new CellphoneContactManager(getActivity(), SessionManager.getInstance().getUser().getUserId());

            //初始化搜索框
            searchEditText = (EditText) rootView.findViewById(R.id.keyword);
            searchEditText.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(final Editable s) {
                    // This listener runs after the asynchronous filter finishes, so count is the
                    // number of matching rows.
                    Filter filter = selectContactAdapter.getFilter();
                    Filter.FilterListener listener = new Filter.FilterListener() {
                        @Override
                        public void onFilterComplete(int count) {
                            //更新页脚的联系人数
                            footerView.setFootContent(count + "个联系人");
                            //更新联系人条目
                            String keyword = s.toString();
                            // The add panel is shown only for a phone-like keyword with no match.
                            if (count == 0 && Validator.isPhoneNumber(keyword)) {
                                addPanel.setVisibility(View.VISIBLE);
                                // A number that the adapter excludes, or that is already selected,
                                // is labelled as added and its button stays disabled, so it is not
                                // added twice.
                                boolean excluded = selectContactAdapter.isExcludedPhone(keyword);
                                boolean contained = selectionListener.isContactSelected(keyword);
                                addText.setText(keyword + (excluded | contained ? " (已添加)" : ""));
                                // The keyword must also be longer than six characters: seven
                                // characters can enable the button, six cannot.
                                addButton.setEnabled(s.length() > 6 && !excluded && !contained);
                            } else {
                                addPanel.setVisibility(View.GONE);
                                addButton.setEnabled(false);
                            }
                        }
                    };
                    // An empty box resets the filter and hides the add panel at once, instead of
                    // waiting for the callback. The letter index comes back only with the full
                    // list.
                    if (s.length() == 0) {
                        //重置过滤条件
                        filter.filter("", listener);
                        //显示空列表提示
                        emptyTipView.setText(R.string.empty_list_contact);
                        //显示字母条
                        setAlphabetVisible(false);
                        //隐藏添加条目
                        addPanel.setVisibility(View.GONE);
                    } else {
                        //显示空列表提示
                        emptyTipView.setText(R.string.empty_filter_contact_phone);
                        //隐藏字母条
                        setAlphabetVisible(true);
                        //开始过滤
                        filter.filter(s.toString(), listener);
                    }
                }
            });

            //初始化添加条目
            addPanel = rootView.findViewById(R.id.add_panel);
            addText = (TextView) rootView.findViewById(R.id.add_text);
            addButton = (Button) rootView.findViewById(R.id.add_button);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The search text fills both fields of a new Contact, wrapped so the host
                    // receives it like a picked row. Clearing the box afterwards makes the watcher
                    // reset the filter and hide the panel.
                    String phone = searchEditText.getText().toString();
                    Contact contact = new Contact(phone, phone);
                    selectionListener.onContactSelected(new ContactSelectable(contact));
                    //清除当前搜索
                    searchEditText.setText("");
                    //隐藏键盘
                    hideKeyboard();
                }
            });

            //初始化空列表提示
            contactListView = (ListView) rootView.findViewById(R.id.list);
            emptyTipView = (TextView) rootView.findViewById(R.id.empty_text);
            // The list shows this view when the adapter is empty. The watcher swaps its message
            // between the no-contacts text and the no-match text.
            contactListView.setEmptyView(emptyTipView);

            //初始化页脚
            footerView = new FootView(getActivity());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(100.0F, getActivity()));
            footerView.setLayoutParams(params);
            // The 100 dp footer is non-selectable, so taps on it do not count as item clicks.
            contactListView.addFooterView(footerView, null, false);

            //初始化通讯录列表适配器
            selectContactAdapter = new CheckableContactAdapter(getActivity(), ((ContactSelectCallback) getActivity()).getSelectedIds());
            // The adapter is built with the host's selected ids. The activity cast uses the
            // interface that SelectableListFragment requires of its context.
            contactListView.setAdapter(selectContactAdapter);
            contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The cast expects CellphoneContact items. The row flag flips first, then the
                    // host is told, and notifyDataSetChanged redraws the check mark.
                    ContactSelectable contact = (CellphoneContact) selectContactAdapter.getItem(position);
                    //切换条目选中状态
                    if (contact.isSelected()) {
                        contact.setSelected(false);
                        selectionListener.onContactDeselected(contact);
                    } else {
                        contact.setSelected(true);
                        selectionListener.onContactSelected(contact);
                    }
                    //刷新选中状态
                    selectContactAdapter.notifyDataSetChanged();
                }
            });
            contactListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Hides the keyboard on any touch. Returning false leaves scrolling and item
                    // clicks to the list.
                    hideKeyboard();
                    return false;
                }
            });

            //初始化通讯录字母索引
            initAlphabetView(rootView, contactListView, selectContactAdapter);
        }

        // Detaches the reused view from any earlier parent before returning it again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

}

/*
 * Shows the device address book as a searchable, letter-indexed list; tapping a row opens that
 * contact's detail screen. onCreateView builds the view and adapter once. Each onResume checks
 * READ_CONTACTS: if it is granted and the list is still empty, contacts load through
 * CellphoneContactManager, otherwise the permission is requested with code 100. A grant with that
 * code loads the list, and a permanent denial shows the permission dialog.
 */
package com.pridarix.fragment;

import android.Manifest;
import android.os.Build;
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

import com.pridarix.BaseFragment;
import com.pridarix.R;
import com.pridarix.adapter2.CellphoneContactAdapter;
import com.pridarix.callback.SimpleTextWatcher;
import com.pridarix.model.contact.CellphoneContact;
import com.pridarix.model.contact.CellphoneContactManager;
import com.pridarix.ui.LogcalContactDetailActivity;
import com.pridarix.ui.view.FootView;
import com.obvora.model.conference.SessionManager;

import java.util.ArrayList;
import java.util.List;

import app.logging.DensityUtils;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 通讯录
 */
public class PhoneContactsFragment extends ContactIndexFragment {
    /**
     * Created in onCreateView for the current user. loadContacts reads the phone book into it, and
     * getContacts returns the result.
     */
    private CellphoneContactManager contactManager;
    private EditText searchEditText;
    private TextView emptyTipView;
    private ListView contactListView;
    private CellphoneContactAdapter phoneContactAdapter;
    private FootView footerView;

    /**
     * Must run after onCreateView, since it uses the adapter and footer built there. The footer
     * shows the count at once, and the rows are redrawn again when checkSignupStatus reports it
     * has finished.
     */
    private void loadContacts() {
        //加载联系人列表
        contactManager.loadContacts();
        ArrayList<CellphoneContact> contacts = contactManager.getContacts();
        phoneContactAdapter.replaceItems(contacts);
        phoneContactAdapter.notifyDataSetChanged();

        //更新页脚的联系人数
        footerView.setFootContent(contacts.size() + "个联系人");

        //回调后刷新列表
        contactManager.checkSignupStatus(new CellphoneContactManager.SignupCallback() {
            @Override
            public void onFinished() {
                phoneContactAdapter.notifyDataSetChanged();
            }
        });
    }

    private void checkPermissionAndLoad() {
        // Below API 23, permissions are granted at install time, so only newer versions need the
        // runtime check.
        boolean permitted = Build.VERSION.SDK_INT < 23 || EasyPermissions.hasPermissions(this.getActivity(), Manifest.permission.READ_CONTACTS);
        // Loads only when access is allowed and the adapter holds no rows, so coming back to the
        // screen does not reload a filled list. Otherwise the request branch runs.
        if (permitted && phoneContactAdapter.getCount() == 0) {
            loadContacts();
        } else {
            // Request code 100 is the value that onPermissionsGranted checks before loading.
            EasyPermissions.requestPermissions(this.getActivity(), "没有通讯录权限，无法查看通讯录人员信息", 100, Manifest.permission.READ_CONTACTS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the check repeats each time the fragment comes back to the
        // foreground.
        checkPermissionAndLoad();
    }

    @Override
    public void onPermissionsGranted(int requestCode, final List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        // Only code 100, the one used in checkPermissionAndLoad, triggers a load.
        if (requestCode == 100) {
            loadContacts();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);

        // The dialog appears only when a permission is permanently denied, because the system
        // prompt will not show again in that case.
        if (EasyPermissions.somePermissionPermanentlyDenied(this.getActivity(), perms)) {
            BaseFragment.showStoragePermissionDialog(getActivity(), null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_contact_list, container, false);

            //初始化通讯录存取器
            contactManager = new CellphoneContactManager(getActivity(), SessionManager.getInstance().getUser().getUserId());

            //初始化搜索框
            searchEditText = (EditText) rootView.findViewById(R.id.keyword);
            searchEditText.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(final Editable s) {
                    // Filtering runs asynchronously. The shared listener writes the match count
                    // into the footer once it finishes.
                    Filter filter = phoneContactAdapter.getFilter();
                    Filter.FilterListener listener = new Filter.FilterListener() {
                        @Override
                        public void onFilterComplete(int count) {
                            //更新页脚的联系人数
                            footerView.setFootContent(count + "个联系人");
                        }
                    };
                    // An empty box brings back the full list and the letter index; any keyword
                    // hides the index while results are filtered.
                    if (s.length() == 0) {
                        //显示字母条
                        setAlphabetVisible(false);
                        //显示空列表提示
                        emptyTipView.setText(R.string.empty_list_contact);
                        //重置过滤条件
                        filter.filter("", listener);
                    } else {
                        //隐藏字母条
                        setAlphabetVisible(true);
                        //显示没有搜索结果
                        emptyTipView.setText(R.string.empty_filter_contact_phone);
                        //开始过滤
                        filter.filter(s.toString(), listener);
                    }
                }
            });

            //初始化空列表提示
            contactListView = (ListView) rootView.findViewById(R.id.list);
            emptyTipView = (TextView) rootView.findViewById(R.id.empty_text);
            contactListView.setEmptyView(emptyTipView);

            //初始化页脚
            footerView = new FootView(getActivity());
            // The 80 dp height is converted to pixels for this screen, and false keeps the footer
            // out of item clicks.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(80.0F, getActivity()));
            footerView.setLayoutParams(params);
            contactListView.addFooterView(footerView, null, false);

            //初始化通讯录列表适配器
            phoneContactAdapter = new CellphoneContactAdapter(getActivity());
            contactListView.setAdapter(phoneContactAdapter);
            contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //显示联系人详情
                    CellphoneContact contact = (CellphoneContact) phoneContactAdapter.getItem(position);
                    // The cast above expects adapter items to be CellphoneContact. The footer
                    // cannot reach this handler because it was added as non-selectable.
                    LogcalContactDetailActivity.start(getActivity(), contact);
                }
            });

            //初始化通讯录字母索引
            initAlphabetView(rootView, contactListView, phoneContactAdapter);
        }

        // Detaches the reused view from any earlier parent before returning it again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

}

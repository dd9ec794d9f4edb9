/*
 * Lists the device's phone contacts that are marked as signed up, in an alphabet-indexed list, and
 * passes a tapped contact's name, phone and avatar URL to the hosting activity. Views, the contact
 * manager and the adapter are built once in onCreateView and reused when the view is recreated.
 * Each onResume checks READ_CONTACTS. With it granted and an empty adapter, loadContacts reads
 * contacts and calls refreshList, then calls it again once the signup check finishes. Without it,
 * a request with code 100 is made, and onPermissionsGranted starts the same load.
 */
package com.pridarix.ui.conference;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pridarix.BaseFragment;
import com.pridarix.R;
import com.pridarix.adapter2.CellphoneContactAdapter;
import com.pridarix.adapter2.SelectionListener;
import com.pridarix.model.contact.CellphoneContact;
import com.pridarix.model.contact.CellphoneContactManager;
import com.pridarix.fragment.ContactIndexFragment;
import com.pridarix.ui.view.FootView;
import com.obvora.model.conference.SessionManager;

import app.logging.DensityUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 手机联系人
 */
public class CellphoneContactFragment extends ContactIndexFragment {

    private ListView listView;
    private TextView emptyView;
    private FootView footerView;

    private CellphoneContactManager contactManager;
    private CellphoneContactAdapter adapter;

    private void refreshList() {
        // Works on a copy, so removing unsigned contacts below leaves the manager's own list
        // untouched; for example 8 loaded contacts with 5 signed up give 5 rows and the footer
        // text 5个联系人.
        ArrayList<CellphoneContact> data = new ArrayList<>(contactManager.getContacts());
        // 只显示已注册的联系人
        Iterator<CellphoneContact> iterator = data.iterator();
        while (iterator.hasNext()) {
            CellphoneContact contact = iterator.next();
            if (!contact.isSignedUp()) {
                iterator.remove();
            }
        }
        adapter.replaceItems(data);
        adapter.notifyDataSetChanged();
        footerView.setFootContent(data.size() + "个联系人");
    }

    private void loadContacts() {
        contactManager.loadContacts();
        // 先刷新列表，显示联系人信息，然后再更新注册状态
        refreshList();
        // The callback runs refreshList again so contacts whose status changes during the check
        // show up; until it fires, only contacts already marked signed up are listed.
        contactManager.checkSignupStatus(new CellphoneContactManager.SignupCallback() {
            @Override
            public void onFinished() {
                refreshList();
            }
        });
    }

    public static Fragment newInstance() {
        return new CellphoneContactFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView outlives the view, so setup runs only for the first view; later calls skip
        // straight to detaching and returning the same tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_contact_cellphone, container, false);
            contactManager = new CellphoneContactManager(getActivity(), SessionManager.getInstance().getUser().getUserId());
            listView = (ListView) rootView.findViewById(R.id.lv_contact);
            emptyView = (TextView) rootView.findViewById(R.id.tv_no_contact);
            listView.setEmptyView(emptyView);

            // 底部脚布局
            footerView = new FootView(getActivity());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    DensityUtils.dpToPx(80.0F, getActivity()));
            footerView.setLayoutParams(params);
            // 增加脚布局
            listView.addFooterView(footerView, null, false);

            adapter = new CellphoneContactAdapter(getActivity());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CellphoneContact contact = (CellphoneContact) adapter.getItem(position);
                    // Taps are ignored when the activity doesn't implement SelectionListener.
                    if (getActivity() instanceof SelectionListener) {
                        ((SelectionListener) getActivity()).onSelected(contact.getName(), contact.getPhone(), contact.getAvatarUrl());
                    }
                }
            });
            initAlphabetView(rootView, listView, adapter);
        }

        // A view can have only one parent, so the cached tree is detached from its previous
        // container before the framework attaches it again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        requestContactsPermission();
    }

    private void requestContactsPermission() {
        boolean contactsPermissionOk = true;
        // Below API 23 permissions are granted at install, so the runtime check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contactsPermissionOk = EasyPermissions.hasPermissions(getActivity(), Manifest.permission.READ_CONTACTS);
        }
        if (contactsPermissionOk) {
            // Loading only while the adapter is empty avoids reloading on every resume; if the
            // first load found no signed-up contacts, the count stays 0 and each resume loads
            // again.
            if (adapter.getCount() == 0) {
                loadContacts();
            }
        } else {
            EasyPermissions.requestPermissions(getActivity(), "没有通讯录权限，无法查看通讯录人员信息",
                    100, Manifest.permission.READ_CONTACTS);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        // 100 is the request code passed in requestContactsPermission; grants for any other code
        // don't start a load.
        if (requestCode == 100) {
            loadContacts();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        if (EasyPermissions.somePermissionPermanentlyDenied(getActivity(), perms)) {
            BaseFragment.showStoragePermissionDialog(getActivity(), null);
        }
    }
}

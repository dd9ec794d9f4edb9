/*
 * Lets the user pick contacts and adds them to a custom group. Contacts come from the phone and,
 * for organisation users, also from a colleague tab. Tab fragments report picks through the
 * ContactSelectCallback methods, which update the shared selectedContacts list. refreshSelection
 * then redraws the horizontal strip of chosen members, the confirm button's count and the strip's
 * visibility. On confirm, the group DAO writes the members on a background thread and the activity
 * returns RESULT_OK.
 */
package com.pridarix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter2.SelectableRecyclerAdapter;
import com.pridarix.adapter2.TabPagerAdapter;
import com.pridarix.anim.ViewSlideAnimator;
import com.pridarix.callback.ContactSelectCallback;
import com.pridarix.dao.CustomGroupDao;
import com.pridarix.model.TabItem;
import com.pridarix.model.contact.ContactSelectable;
import com.pridarix.fragment.ColleagueContactsFragment;
import com.pridarix.fragment.SelectContactsFragment;
import com.pridarix.fragment.SelectableListFragment;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.obvora.model.conference.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class AddMembersToGroupActivity extends BaseActivity implements ContactSelectCallback {
    private RecyclerView memberList;
    /**
     * The strip adapter, the confirm button count and isContactSelected all read this one list.
     */
    private final ArrayList<ContactSelectable> selectedContacts = new ArrayList<>();
    /**
     * Holds one or two tabs, fixed in onCreate. Index 0 is always the phone-contacts fragment,
     * which the permission callbacks cast to.
     */
    private TabItem[] tabs = null;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private SelectableRecyclerAdapter selectedAdapter;
    private Button confirmButton;
    /**
     * Group to add members to; -1 means the extra was missing, and onCreate then closes the
     * screen.
     */
    private long groupId;
    /**
     * Phone numbers passed in by start2, returned from getSelectedIds; never null after onCreate.
     */
    private String[] presetPhones = new String[0];
    private ViewSlideAnimator loadMoreHelper;

    private void confirmAddMembers() {
        // With nothing selected, confirming closes the screen without setting a result.
        if (selectedContacts.size() == 0) {
            finish();
            return;
        }

        final LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();
        // The DAO write runs off the main thread. Dismissing the dialog, setting RESULT_OK and
        // finishing all happen after addMembers returns.
        new Thread() {
            @Override
            public void run() {
                CustomGroupDao custGrpDao = new CustomGroupDao(activity);
                custGrpDao.addMembers(groupId, selectedContacts);
                loadingDialog.dismiss();
                setResult(RESULT_OK);
                finish();
            }
        }.start();
    }

    /**
     * The caller receives RESULT_OK in onActivityResult under requestCode once members are
     * written.
     */
    public static void start2(Activity activity, long sessionId, String[] phoneNumbers, int requestCode) {
        Intent intent = new Intent(activity, AddMembersToGroupActivity.class)
                .putExtra("extra_phone_data", phoneNumbers)
                .putExtra("extra_group_id", sessionId);
        activity.startActivityForResult(intent, requestCode);
    }

    private void refreshSelection() {
        selectedAdapter.notifyDataSetChanged();

        int count = selectedAdapter.getItemCount();
        // Once the strip holds more than five entries it scrolls to the newest; for example, the
        // sixth pick scrolls to position 5.
        if (count > 5) {
            memberList.smoothScrollToPosition(count - 1);
        }

        int selectedCount = selectedContacts.size();
        // The button is enabled and shows the count only while at least one contact is selected,
        // and the strip slides in or out to match.
        if (selectedCount > 0) {
            confirmButton.setEnabled(true);
            confirmButton.setText("完成(" + selectedCount + ")");

            loadMoreHelper.show();
        } else {
            confirmButton.setEnabled(false);
            confirmButton.setText("完成(0)");

            loadMoreHelper.hide();
        }
    }

    @Override
    public void onContactSelected(ContactSelectable contact) {
        // Appends without a duplicate check, so the list holds whatever the fragments report.
        selectedContacts.add(contact);
        refreshSelection();
    }

    @Override
    public void onPermissionsGranted(int size, List<String> listData) {
        super.onPermissionsGranted(size, listData);
        SelectContactsFragment fragment = (SelectContactsFragment) tabs[0].getFragment();
        fragment.onPermissionsGranted(size, listData);
    }

    @Override
    public void onContactDeselected(ContactSelectable contact) {
        // remove(Object) drops the first element equal to the contact under ContactSelectable's
        // equals.
        selectedContacts.remove(contact);
        refreshSelection();
    }

    @Override
    public boolean isContactSelected(String contactId) {
        // Matches by phone number: contactId is compared with each selected contact's phone.
        if (selectedContacts.size() == 0) {
            return false;
        }

        for (ContactSelectable c : selectedContacts) {
            if (TextUtils.equals(contactId, c.getPhone())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPermissionsDenied(int size, List<String> listData) {
        super.onPermissionsDenied(size, listData);
        SelectContactsFragment fragment = (SelectContactsFragment) tabs[0].getFragment();
        fragment.onPermissionsDenied(size, listData);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_members);
        setTitle3(R.string.title_add_member);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        groupId = intent.getLongExtra("extra_group_id", -1L);
        // -1 is the default given to getLongExtra, so a missing group id ends the screen with a
        // toast.
        if (groupId == -1L) {
            showToastMessage("参数错误:gid");
            finish();
            return;
        }

        presetPhones = intent.getStringArrayExtra("extra_phone_data");
        if (presetPhones == null) {
            presetPhones = new String[0];
        }

        confirmButton = findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAddMembers();
            }
        });

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // The colleague tab and the tab bar appear only for users who belong to an organisation or
        // are organisation admins.
        if (SessionManager.getInstance().getUser().hasOrganization()
                || SessionManager.getInstance().getUser().getAccount().isOrgAdmin()) {
            tabLayout.setVisibility(View.VISIBLE);

            tabs = new TabItem[2];
            tabs[0] = new TabItem("手机通讯录", SelectContactsFragment.newInstance());
            tabs[1] = new TabItem("企业通讯录", ColleagueContactsFragment.newInstance());
        } else {
            tabLayout.setVisibility(View.GONE);

            tabs = new TabItem[1];
            tabs[0] = new TabItem("手机通讯录", SelectContactsFragment.newInstance());
        }

        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabs);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        memberList = findViewById(R.id.rv_selected_member);
        selectedAdapter = new SelectableRecyclerAdapter(activity, selectedContacts);
        memberList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        memberList.setLayoutManager(layoutManager);
        selectedAdapter.setOnItemClickListener(new SelectableRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Tapping a chosen member unmarks it and removes it by position. Every tab's list
                // is then refreshed so its check state matches the selection.
                ContactSelectable selectedContact = selectedContacts.get(position);
                selectedContact.setSelected(false);

                selectedContacts.remove(position);
                refreshSelection();
                for (int i = 0; i < tabs.length; i++) {
                    SelectableListFragment fragment = (SelectableListFragment) tabs[i].getFragment();
                    fragment.refreshList();
                }
            }
        });
        memberList.setAdapter(selectedAdapter);

        // Starts hidden because the selection is empty at launch; refreshSelection shows it on the
        // first pick.
        loadMoreHelper = new ViewSlideAnimator(activity, memberList, 50);
        loadMoreHelper.hide();
    }

    @Override
    public String[] getSelectedIds() {
        return presetPhones;
    }
}

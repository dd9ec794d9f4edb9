/*
 * Builds a new custom contact group. Picker fragments hosted in a ViewPager report selections
 * through the ContactSelectCallback methods. These add contacts to selectedContacts or remove
 * them, then refresh the horizontal strip and the Next button. Next opens a name-entry screen;
 * when that returns a non-empty name, a background thread creates the group and its members
 * through CustomGroupDao, opens the new group's detail screen and closes this one. The
 * organization-contacts tab is created only when the user has an organization, so tabItems holds
 * one or two entries. Permission callbacks are forwarded to the phone-contacts fragment in the
 * first tab.
 */
package com.pridarix.ui;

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
import com.pridarix.fragment.ColleagueContactsFragment;
import com.pridarix.fragment.SelectContactsFragment;
import com.pridarix.fragment.SelectableListFragment;
import com.pridarix.model.TabItem;
import com.pridarix.model.contact.ContactSelectable;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.obvora.model.conference.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class CreateNewGroupActivity extends BaseActivity
        implements ContactSelectCallback {
    private final ArrayList<ContactSelectable> selectedContacts = new ArrayList<>();
    private RecyclerView selectedRecyclerView;
    private SelectableRecyclerAdapter selectedAdapter;
    private ViewSlideAnimator placeholderHelper;
    private Button nextButton;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    /**
     * Filled in onCreate. Index 0 is always the SelectContactsFragment, and the permission
     * callbacks rely on that.
     */
    private TabItem[] tabItems = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_group);
        setTitle3(R.string.title_new_group);
        nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 256 is the one onActivityResult handles.
                EditGroupNameActivity.start(activity, 256);
            }
        });
        tabLayout = (TabLayout) findViewById(R.id.tl_main_layout);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        viewPager = (ViewPager) findViewById(R.id.vp_main_layout);
        boolean hasEnterpriseContacts = SessionManager.getInstance().getUser().hasOrganization();
        if (hasEnterpriseContacts) {
            tabLayout.setVisibility(View.VISIBLE);
            tabItems = new TabItem[]{new TabItem("手机通讯录", SelectContactsFragment.newInstance()),
                    new TabItem("企业通讯录", ColleagueContactsFragment.newInstance())};
        } else {
            // With a single tab the tab bar is hidden, and the pager shows only the phone-contacts
            // fragment.
            tabLayout.setVisibility(View.GONE);
            tabItems = new TabItem[]{new TabItem("手机通讯录", SelectContactsFragment.newInstance())};
        }
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabItems);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        selectedRecyclerView = (RecyclerView) findViewById(R.id.rv_list);
        selectedAdapter = new SelectableRecyclerAdapter(activity, selectedContacts);
        selectedRecyclerView.setHasFixedSize(true);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectedRecyclerView.setLayoutManager(mLayoutManager);
        selectedAdapter.setOnItemClickListener(new SelectableRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Removing a contact from the strip clears its flag and asks every tab's fragment
                // to redraw, so its row unchecks too. Each fragment is cast to
                // SelectableListFragment.
                ContactSelectable contactSelectable = selectedContacts.get(position);
                contactSelectable.setSelected(false);
                selectedContacts.remove(position);
                refreshNextButton();
                for (int j = 0; j < tabItems.length; j++) {
                    ((SelectableListFragment) tabItems[j].getFragment()).refreshList();
                }
            }
        });
        selectedRecyclerView.setAdapter(selectedAdapter);
        // Here the animator wraps the strip itself, which stays hidden until the first selection.
        placeholderHelper = new ViewSlideAnimator(activity, selectedRecyclerView, 50);
        placeholderHelper.hide();
    }

    private void refreshNextButton() {
        selectedAdapter.notifyDataSetChanged();
        // The adapter count and selectedContacts.size() are the same here, because the adapter is
        // backed by that list. With 7 selected, the strip scrolls to index 6.
        int count = selectedAdapter.getItemCount();
        if (count > 5) {
            selectedRecyclerView.smoothScrollToPosition(count - 1);
        }
        count = selectedContacts.size();
        if (count > 0) {
            nextButton.setEnabled(true);
            // With 3 selected the button reads "下一步(3)" and the strip slides in.
            nextButton.setText("下一步(" + count + ")");
            placeholderHelper.show();
        } else {
            nextButton.setEnabled(false);
            nextButton.setText("下一步(0)");
            placeholderHelper.hide();
        }
    }

    @Override
    public String[] getSelectedIds() {
        return null;
    }

    @Override
    public void onContactSelected(ContactSelectable contact) {
        // Adds contacts in selection order, which is the order the strip shows.
        selectedContacts.add(contact);
        refreshNextButton();
    }

    @Override
    public void onContactDeselected(ContactSelectable contact) {
        selectedContacts.remove(contact);
        refreshNextButton();
    }

    /**
     * Matches on the phone string through TextUtils.equals, so a null phone matches a selected
     * contact whose phone is also null. An empty selection returns false straight away.
     */
    @Override
    public boolean isContactSelected(String phoneData) {
        if (selectedContacts.size() == 0) {
            return false;
        }
        for (ContactSelectable contact : selectedContacts) {
            if (TextUtils.equals(phoneData, contact.getPhone())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (256 == requestCode) {
            // Nothing is created when the selection is empty, the name screen was cancelled, or no
            // data came back.
            if (selectedContacts.size() == 0) {
                return;
            }
            if (RESULT_OK != resultCode || data == null) {
                return;
            }
            final LoadingDialog loadingDialog = new LoadingDialog(activity);
            loadingDialog.show();
            final String groupName = data.getStringExtra("EXTRA_GROUP_NAME");
            new Thread() {
                @Override
                public void run() {
                    // An empty name only dismisses the dialog; no group is created and this screen
                    // stays open.
                    if (TextUtils.isEmpty(groupName)) {
                        loadingDialog.dismiss();
                        return;
                    }
                    CustomGroupDao groupDao = new CustomGroupDao(activity);
                    String accountNumber = SessionManager.getInstance().getUser().getUserId();
                    // The id returned by addGroup is used both to store the members and to open
                    // the detail screen.
                    long groupId = groupDao.addGroup(groupName, accountNumber);
                    groupDao.addMembers(groupId, selectedContacts);
                    loadingDialog.dismiss();
                    CustomGroupDetailActivity.start(activity, groupId, groupName);
                    finish();
                }
            }.start();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode,
                  List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        // The first tab's fragment receives the permission results, because the phone-contacts
        // fragment is always created at index 0.
        SelectContactsFragment selectContactsFragment =
                (SelectContactsFragment) tabItems[0].getFragment();
        selectContactsFragment.onPermissionsGranted(requestCode, perms);
    }

    @Override
    public void onPermissionsDenied(int requestCode,
                  List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        SelectContactsFragment selectContactsFragment =
                (SelectContactsFragment) tabItems[0].getFragment();
        selectContactsFragment.onPermissionsDenied(requestCode, perms);
    }
}

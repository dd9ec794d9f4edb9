/*
 * Lets the user pick one contact from tabbed contact lists and returns the choice to the caller.
 * onCreate always builds a phone-contacts tab and adds a colleague tab when the user has an
 * organization. The tabs are bound to a ViewPager and a TabLayout, and the tab strip is hidden
 * when there is only one tab. Permission results are forwarded to the phone-contacts fragment in
 * tab 0. onSelected, reached through SelectionListener, puts name, account and avatar into the
 * result and finishes with RESULT_OK.
 */
package com.pridarix.ui.conference;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter2.SelectionListener;
import com.pridarix.adapter2.TabPagerAdapter;
import com.pridarix.callback.PageChangeListener;
import com.pridarix.model.TabItem;
import com.obvora.model.conference.SessionManager;

import app.notify.CrashLogger;
import app.logging.SystemUtils;

import java.util.List;

public class ContactSingleSelectorActivity extends BaseActivity implements SelectionListener {

    /**
     * The choice comes back to the caller's onActivityResult under the given request code.
     */
    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ContactSingleSelectorActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * Empty until onCreate fills it, so a permission callback arriving earlier fails on the index
     * and is caught and logged.
     */
    private TabItem[] tabs = new TabItem[0];

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);

        try {
            // Tab 0 holds the phone-contacts fragment in both layouts built by onCreate; a failed
            // cast or lookup is only logged.
            CellphoneContactFragment fragment = (CellphoneContactFragment) tabs[0].getFragment();
            fragment.onPermissionsGranted(requestCode, perms);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }

    }

    @Override
    public void onSelected(String name, String account, String avatar) {
        Intent intent = new Intent();
        intent.putExtra("com.pridarix.ui.conference.ContactSingleSelectorActivity.EXTRA_NAME", name);
        // The account value is returned under the phone key.
        intent.putExtra("com.pridarix.ui.conference.ContactSingleSelectorActivity.EXTRA_PHONE", account);
        intent.putExtra("com.pridarix.ui.conference.ContactSingleSelectorActivity.EXTRA_AVATAR", avatar);

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);

        try {
            CellphoneContactFragment fragment = (CellphoneContactFragment) tabs[0].getFragment();
            fragment.onPermissionsDenied(requestCode, perms);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_single_selector);
        setTitle2("选择主讲人");

        // The organization flag decides between the one-tab and the two-tab layout.
        boolean hasDeptVendor = SessionManager.getInstance().getUser().hasOrganization();
        if (!hasDeptVendor) {
            tabs = new TabItem[1];
            tabs[0] = new TabItem("手机通讯录", CellphoneContactFragment.newInstance());
        } else {
            tabs = new TabItem[2];
            tabs[0] = new TabItem("手机通讯录", CellphoneContactFragment.newInstance());
            tabs[1] = new TabItem("企业通讯录", ColleagueContactFragment.newInstance());
        }

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), tabs);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // A single tab needs no strip, so it is hidden.
        tabLayout.setVisibility(tabs.length > 1 ? View.VISIBLE : View.GONE);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        viewPager.addOnPageChangeListener(new PageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Hides the keyboard on reaching the last page, which is the colleague tab with
                // two tabs and the phone tab with one.
                if (position == tabs.length - 1) {
                    SystemUtils.hideKeyboard(activity);
                }
            }
        });
    }
}

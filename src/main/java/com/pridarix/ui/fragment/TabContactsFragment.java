/*
 * Hosts the contact lists as tabs in a ViewPager. The phone's address book is always shown; an
 * enterprise directory tab is added only when the current user has an enterprise or a local
 * directory. The page list is built in onAttach before onCreateView passes it to the pager
 * adapter, so that order is required. Permission results are forwarded to the phone contacts page,
 * which is always first.
 */
package com.pridarix.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridarix.BaseTabFragment;
import com.pridarix.R;
import com.pridarix.adapter.contact.SimpleContactsFragmentPagerAdapter;
import com.pridarix.model.PagerItem;
import com.pridarix.listener.OnTabPageChangeListener;
import com.obvora.data.account.session.SessionManager;
import com.obvora.log.Logger;
import com.tornado.util.ContactsNavigator;

import java.util.List;

public class TabContactsFragment extends BaseTabFragment {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Empty until onAttach fills it; index 0 always holds the CellphoneContactsFragment page.
     */
    private PagerItem[] pages = new PagerItem[0];

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        // If this runs before onAttach, pages is empty and indexing throws; that, like an
        // exception from the child, is caught and logged.
        try {
            ((CellphoneContactsFragment)pages[0].getFragment()).onPermissionsGranted(requestCode, perms);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        try {
            ((CellphoneContactsFragment)pages[0].getFragment()).onPermissionsDenied(requestCode, perms);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Built on the first attach only, so the field keeps matching the cached pager adapter.
        if (pages.length > 0)
            return;
        // Two tabs when an enterprise or local directory is available, a single phone-contacts tab
        // otherwise.
        if (SessionManager.getInstance().getCurrentUser().hasEnterprise() || SessionManager.getInstance().getCurrentUser().usesLocalDirectory()) {
            pages = new PagerItem[]{
                    new PagerItem("手机通讯录", CellphoneContactsFragment.newInstance()),
                    new PagerItem("企业通讯录", EnterpriseContactsFragment.newInstance())
            };
        } else {
            pages = new PagerItem[]{
                    new PagerItem("手机通讯录", CellphoneContactsFragment.newInstance())
            };
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The return value of the base call is not used; this fragment returns its own
        // contentView.
        super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_tab_contacts, container, false);

            SimpleContactsFragmentPagerAdapter adapter = new SimpleContactsFragmentPagerAdapter(getChildFragmentManager(), pages);
            viewPager = (ViewPager) contentView.findViewById(R.id.contacts_viewpager);
            viewPager.setAdapter(adapter);

            tabLayout = (TabLayout) contentView.findViewById(R.id.contacts_tablayout);
            // With a single page the tab strip is hidden, since there is nothing to switch to.
            tabLayout.setVisibility(pages.length > 1 ? View.VISIBLE : View.GONE);
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);

            viewPager.addOnPageChangeListener(new OnTabPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Example: with two pages, selecting position 1 (the enterprise tab) calls
                    // ContactsNavigator.navigate; with one page the last index is 0.
                    if (position == pages.length - 1)
                        ContactsNavigator.navigate(getActivity());
                }
            });
        }

        // The reused view is detached from its previous parent, because a View cannot be added to
        // a second one.
        ViewGroup parent = (ViewGroup) contentView.getParent();
        if (parent != null)
            parent.removeView(contentView);

        return contentView;
    }
}

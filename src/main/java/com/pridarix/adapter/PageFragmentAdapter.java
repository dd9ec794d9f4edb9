/*
 * Feeds a pager with one SharingFilePageFragment per SharingFilePageInfo in pages. updatePages
 * replaces the list when it differs by List.equals and records the document id. Either change
 * clears needsRefresh, and notifyDataSetChanged runs whenever needsRefresh is false. While it is
 * false, getItemPosition returns POSITION_NONE, so each notify makes the pager drop and rebuild
 * every fragment. needsRefresh is only set true by the constructor.
 */
package com.pridarix.adapter;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.pridarix.ui.conference.fragment.viewer.SharingFilePageFragment;
import com.obvora.model.sharing.SharingFilePageInfo;

import java.util.ArrayList;

public class PageFragmentAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    private boolean needsRefresh = false;

    /**
     * Starts at a fixed string, so the first updatePages with any other id counts as a document
     * change.
     */
    private String currentDocId = "lastDocId";
    private ArrayList<SharingFilePageInfo> pages = new ArrayList<SharingFilePageInfo>();

    public PageFragmentAdapter(androidx.fragment.app.FragmentManager fm, boolean needsRefresh) {
        super(fm);
        this.needsRefresh = needsRefresh;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return needsRefresh ? POSITION_UNCHANGED : POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        return SharingFilePageFragment.newInstance(pages.get(position));
    }

    public void updatePages(String docId, ArrayList<SharingFilePageInfo> newPages) {
        if (!pages.equals(newPages)) {
            pages.clear();
            pages.addAll(newPages);
            needsRefresh = false;
        }

        if (!TextUtils.equals(currentDocId, docId)) {
            currentDocId = docId;
            needsRefresh = false;
        }

        if (!needsRefresh)
            notifyDataSetChanged();
    }
}

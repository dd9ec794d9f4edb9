/*
 * Feeds a ViewPager with one page fragment per page of a shared document, each built with the
 * adapter's editable flag. setDocument records whether the document id differs from the previous
 * one. getItemPosition then returns POSITION_NONE, which makes the pager drop and rebuild every
 * fragment, or POSITION_UNCHANGED, which keeps the existing fragments when only the page list was
 * refreshed. reset empties the pager and forces the next setDocument to count as a change.
 */
package com.pridarix.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import android.text.TextUtils;

import com.pridarix.ui.conference.fragment.viewer.FilePageInfoFragment;
import com.obvora.model.sharing.SharingFilePageInfo;

import java.util.ArrayList;

public class FilePageInfoViewerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<SharingFilePageInfo> pages = null;
    private String docId = null;

    // 文档是否变化
    private boolean docChanged = true;
    /**
     * A sentinel value, so the first setDocument counts as a change unless its id equals this
     * exact literal.
     */
    private String currentDocId = "lastDocId";
    // 是否可以编辑
    private boolean editable = true;

    public FilePageInfoViewerAdapter(FragmentManager fm, boolean editable) {
        super(fm);
        this.editable = editable;
    }

    public void reset() {
        pages = null;
        docChanged = true;
        // The time suffix makes the sentinel differ from any id seen so far, so setting the same
        // document again after a reset still rebuilds its fragments.
        currentDocId = "lastDocId" + System.currentTimeMillis();
        notifyDataSetChanged();
    }

    public void setDocument(String docId, ArrayList<SharingFilePageInfo> pages) {
        this.docId = docId;
        this.pages = pages;

        // Compares against the previous id before overwriting it. TextUtils.equals treats two
        // nulls as equal, so a null id after a null id counts as unchanged.
        docChanged = TextUtils.equals(currentDocId, this.docId) == false;
        this.currentDocId = this.docId;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (pages == null ? 0 : pages.size());
    }

    @Override
    public Fragment getItem(int position) {
        // Called only for positions below getCount, which is 0 while pages is null, so pages is
        // non-null here.
        return FilePageInfoFragment.newInstance(pages.get(position), editable);
    }

    @Override
    public int getItemPosition(Object object) {
        return docChanged ? POSITION_NONE : POSITION_UNCHANGED;
    }
}

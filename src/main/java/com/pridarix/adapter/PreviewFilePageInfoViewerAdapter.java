package com.pridarix.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import android.text.TextUtils;

import com.pridarix.ui.conference.fragment.viewer.PreviewFilePageInfoFragment;
import com.obvora.model.sharing.SharingFilePageInfo;

import java.util.ArrayList;

/**
 * Read-only counterpart of FilePageInfoViewerAdapter. It uses the same document-change rule but
 * has no editable flag and no reset.
 */
public class PreviewFilePageInfoViewerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<SharingFilePageInfo> pages = null;
    private String docId = null;

    // 文档是否变化
    private boolean docChanged = true;
    private String currentDocId = "lastDocId";

    public PreviewFilePageInfoViewerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setDocument(String docId, ArrayList<SharingFilePageInfo> pages) {
        this.docId = docId;
        this.pages = pages;

        // Calling again with the same id keeps the existing fragments. A different id rebuilds
        // them all.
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
        // pages must be non-null here; getCount returns 0 while it is null.
        return PreviewFilePageInfoFragment.newInstance(pages.get(position));
    }

    @Override
    public int getItemPosition(Object object) {
        return docChanged ? POSITION_NONE : POSITION_UNCHANGED;
    }
}

/*
 * Pages through a list of document ids, creating an ImageViewerFragment for each id with the
 * read-only flag given at construction. setData and reset replace the id list and make the pager
 * rebuild its pages by clearing valid around notifyDataSetChanged. While valid is false,
 * getItemPosition answers POSITION_NONE; otherwise it answers POSITION_UNCHANGED.
 */
package com.pridarix.adapter;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import app.logging.LogUtils;
import com.pridarix.ui.conference.fragment.viewer.ImageViewerFragment;

import java.util.ArrayList;

public class DocumentPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
    private String TAG = DocumentPagerAdapter.class.getSimpleName();
    private ArrayList<String> docIds;
    /**
     * Starts at a fixed value, so the first setData with any other id triggers a refresh.
     */
    private String docId = "lastDocId";
    private boolean valid = false;
    private boolean readOnly;

    public DocumentPagerAdapter(androidx.fragment.app.FragmentManager manager, boolean readOnly) {
        super(manager);
        this.readOnly = readOnly;
        docIds = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return docIds.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // While valid is true, pages are kept, except that a String object missing from docIds
        // reports POSITION_NONE.
        if(object instanceof String && valid && docIds.indexOf(object)<0)
            return POSITION_NONE;
        return valid ? POSITION_UNCHANGED : POSITION_NONE;
    }

    @Override
    public Fragment getItem(int i) {
        return ImageViewerFragment.newInstance(docIds.get(i), readOnly);
    }

    /**
     * valid is false during notifyDataSetChanged(), so every page is dropped. docId gets a timestamp suffix so the
     * next setData sees a changed id.
     */
    public void reset() {
        docIds.clear();
        docId = "lastDocId" + System.currentTimeMillis();
        valid = false;
        notifyDataSetChanged();
        valid = true;
    }

    /**
     * notifyDataSetChanged() runs only when the list contents or docId changed.
     */
    public void setData(String docId, ArrayList<String> docIds) {
        // The check uses equals, so passing an identical list twice, for example [a, b], leaves
        // valid true and skips the refresh.
        if (!this.docIds.equals(docIds)) {
            LogUtils.logInfo(TAG, "setData2Refresh: list change ");
            this.docIds.clear();
            this.docIds.addAll(docIds);
            valid = false;
        }

        if (!TextUtils.equals(this.docId, docId)) {
            LogUtils.logInfo(TAG, "docId change ");
            this.docId = docId;
            valid = false;
        }

        if (!valid) {
            notifyDataSetChanged();
            valid = true;
        }
    }
}

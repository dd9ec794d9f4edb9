/*
 * Shows shared files in a plain PopupWindow with a mark on the selected one. A row tap dismisses
 * the popup first and then hands the file to OnFileSelectedListener. setFiles sets both the rows
 * and the selected doc id, and sizes the window height in three steps by file count.
 */
package com.pridarix.ui.widget.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.util.ImageLoader;
import com.obvora.model.sharing.SharingFile;

import app.logging.DensityUtils;
import app.logging.ViewUtils;

import java.util.ArrayList;

public class SharingPopup extends PopupWindow {

    private Context context;
    private PopupFileAdapter adapter;

    /**
     * May be null; the item click checks it before use.
     */
    private OnFileSelectedListener listener;

    public SharingPopup(Context context, OnFileSelectedListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;

        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.popup_sharing_list, null);

        ListView listView = (ListView) contentView.findViewById(R.id.sharing_list);
        adapter = new PopupFileAdapter(this.context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SharingPopup.this.dismiss();

                if (SharingPopup.this.listener != null) {
                    // The file is read from the adapter after dismiss, so the callback receives
                    // the row that was tapped.
                    SharingPopup.this.listener.onFileSelected((SharingFile) adapter.getItem(position));
                }
            }
        });


        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        // Unlike the other popups here, no animation style is set and the background colour value
        // is different.
        setBackgroundDrawable(new ColorDrawable(0xB0000000));
        setOutsideTouchable(true);
    }

    /**
     * sharingFiles must not be null, since its size is read. The height replaces the MATCH_PARENT
     * set in the constructor: 0 or 1 file gives 128dp, 2 files 256dp, and 3 or more 320dp.
     */
    public void setFiles(ArrayList<SharingFile> sharingFiles, String talkerId) {

        this.adapter.setFilesWithSelection(sharingFiles, talkerId);

        int height = 0;
        if (sharingFiles.size() <= 1) {
            height = DensityUtils.dpToPx(this.context, 128.0F);
        } else if (sharingFiles.size() == 2) {
            height = DensityUtils.dpToPx(this.context, 256.0F);
        } else {
            height = DensityUtils.dpToPx(this.context, 320.0F);
        }
        this.setHeight(height);
    }

    private class PopupFileAdapter extends ListBaseAdapter<SharingFile> {

        /**
         * The doc id to mark; null or empty means no row is marked.
         */
        private String selectedId;

        public PopupFileAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_sharing, parent, false);
            }

            SharingFile item = (SharingFile) getItem(position);
            ImageView imgNetworkView = (ImageView) ViewUtils.findViewCached(convertView, R.id.file_icon);
            ImageLoader.loadImage(getDrawableCompat(R.drawable.photo_album), item.getFileThumbnail(), imgNetworkView);

            TextView nameView = (TextView) ViewUtils.findViewCached(convertView, R.id.file_name);
            nameView.setText(item.getFileName());

            View dotView = ViewUtils.findViewCached(convertView, R.id.selected_mark);
            // INVISIBLE rather than GONE keeps the mark's space, so names line up whether or not a
            // row is marked. Only rows whose doc id equals selectedId show it.
            dotView.setVisibility(TextUtils.isEmpty(selectedId) ? View.INVISIBLE : (TextUtils.equals(item.getDocId(), selectedId) ? View.VISIBLE : View.INVISIBLE));

            return convertView;
        }

        /**
         * The first parameter is the whole list, not a selection. The talker id is stored before
         * the items are replaced, so any redraw they cause already sees the new selection.
         */
        public void setFilesWithSelection(ArrayList<SharingFile> selected, String talkerId) {
            this.selectedId = talkerId;
            super.replaceItems(selected);
        }
    }

    public interface OnFileSelectedListener {
        void onFileSelected(SharingFile sharingFile);
    }
}

/*
 * Holds a list of SharingFileWanted entries shown in a RecyclerView whose height updateHeight sets
 * to 64 dp per item. Each row shows path, local path, a page count or width x height, and a
 * thumbnail. Its delete button removes the entry and resizes the list; tapping elsewhere opens
 * PreviewActivity for it. buildFileList and getIds turn the current entries, in order, into a JSON
 * array and an id array. addWanted neither notifies nor resizes, so callers follow it with
 * updateHeight.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridarix.R;
import com.pridarix.adapter.base.BaseViewHolder;
import com.pridarix.adapter.base.RecyclerListAdapter;
import com.pridarix.model.LocalFileBrowser;
import com.pridarix.model.SharingFileWanted;
import com.pridarix.ui.PreviewActivity;
import com.pridarix.util.ImageLoader;
import com.obvora.model.JsonArrayExt;
import com.obvora.model.SourcedJsonObject;

import app.logging.DensityUtils;

import java.util.ArrayList;

public class SharingFileWantedAdapter extends RecyclerListAdapter<SharingFileWantedAdapter.WantedViewHolder, SharingFileWanted> {
    private RecyclerView recyclerView;

    public SharingFileWantedAdapter(Context context, RecyclerView recyclerView) {
        super(context, new ArrayList<>());
        this.recyclerView = recyclerView;
    }

    public void addWanted(SharingFileWanted wanted) {
        if (wanted != null) {
            items.add(wanted);
        }
    }

    public void updateHeight() {
        notifyDataSetChanged();
        int count = getItemCount();
        // For example, 3 items with 64 dp at 192 px give a height of 576 px; no items give 0.
        recyclerView.getLayoutParams().height = DensityUtils.dpToPx(64, context) * count;
    }

    @Override
    public void onBindViewHolder(WantedViewHolder holder, int position) {
        SharingFileWanted item = items.get(position);

        holder.wanted = item;

        holder.nameView.setText(item.getPath());
        holder.descView.setText(item.getLocalPath());
        int slides = item.getCount();
        int width = item.getDuration();
        int height = item.getSize();
        // getDuration is used as the width and getSize as the height, so 1920 and 1080 give
        // "1920x1080". If either is 0, the text is empty.
        String dimen = width == 0 || height == 0 ? "" : width + "x" + height;

        // Non-image types show the page count with a suffix; image types show the dimension text.
        holder.sizeView.setText(!LocalFileBrowser.isImageExtension(item.getMimeType()) ? slides + "页" : dimen);
        ImageLoader.loadImage(getDrawableCompat(R.drawable.img_loading), item.getFileUrl(), holder.thumbView);
    }

    @Override
    public WantedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_sharing_wanted, parent, false);
        return new WantedViewHolder(itemView);
    }

    public void setWanted(ArrayList<SharingFileWanted> wantedList) {
        items.clear();
        items.addAll(wantedList);
        updateHeight();
    }

    public JsonArrayExt buildFileList() {
        JsonArrayExt fileList = new JsonArrayExt();
        for (int i = 0; i < items.size(); i++) {
            SharingFileWanted wanted = items.get(i);
            // One object per entry, built from its display name and type, in list order.
            SourcedJsonObject fileObj = new SourcedJsonObject(wanted.getDisplayName(), wanted.getType());
            fileList.put(fileObj);
        }
        return fileList;
    }

    public String[] getIds() {
        String[] ids = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            // Entries map to ids by index, so ids[i] belongs to the i-th entry in buildFileList.
            ids[i] = items.get(i).getName();
        }
        return ids;
    }

    protected class WantedViewHolder extends BaseViewHolder {
        public SharingFileWanted wanted;
        public ImageView thumbView;
        public TextView nameView;
        public TextView descView;
        public TextView sizeView;

        public ImageButton deleteButton;

        public WantedViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            thumbView = (ImageView) itemView.findViewById(R.id.iv_wanted_thumb);
            nameView = (TextView) itemView.findViewById(R.id.tv_wanted_name);
            descView = (TextView) itemView.findViewById(R.id.tv_path);
            sizeView = (TextView) itemView.findViewById(R.id.tv_dimen);

            deleteButton = (ImageButton) itemView.findViewById(R.id.btn_del);
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_del) {
                // Removes the bound entry by equals, then updateHeight rebinds all rows and
                // shrinks the list by one row height.
                items.remove(wanted);
                updateHeight();
            } else {
                // Uses the same width and height fields as the dimension text, so 1920 against
                // 1080 gives true.
                boolean isFixedResolution = (wanted.getDuration() > wanted.getSize());

                PreviewActivity.start(context, wanted.getName(), wanted.getDownloadUrl(), wanted.getPath(), wanted.getFileUrl(), isFixedResolution);
            }
        }
    }
}

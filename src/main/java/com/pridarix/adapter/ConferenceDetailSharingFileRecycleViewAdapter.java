/*
 * Shows a conference's shared files as a list of rows, each with a thumbnail and a file name, and
 * opens a preview when a row is tapped. RecyclerView calls onCreateViewHolder and
 * onBindViewHolder, which hand off to createItemViewHolder and bindItemViewHolder. Binding takes
 * the entry at the position from the inherited items list, casts it to SharingFile and passes it
 * to the holder. The holder keeps that file for its click handler. The inflater, items and context
 * all come from BaseDetailRecyclerAdapter.
 */
package com.pridarix.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.adapter.base.BaseDetailRecyclerAdapter;
import com.pridarix.adapter.base.BaseRecycleViewHolder;
import com.pridarix.ui.PreviewActivity;
import com.pridarix.util.ImageLoader;
import com.obvora.model.sharing.SharingFile;

import java.util.ArrayList;

public class ConferenceDetailSharingFileRecycleViewAdapter extends BaseDetailRecyclerAdapter {

    public ConferenceDetailSharingFileRecycleViewAdapter(Context context) {
        super(context);
    }

    /**
     * 创建ItemViewHolder
     * @param parent
     * @param viewType
     * @return
     */
    public BaseRecycleViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_rcv_sample_sharingfile, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * 获取所有文件名称
     * @return
     */
    public ArrayList<String> getSharingFileNames() {
        ArrayList<String> nameList = new ArrayList<String>();
        // The whole list is cast to a SharingFile list. Null entries are skipped, so the returned
        // names can be fewer than the rows, and they keep the list order.
        for (SharingFile sharingFile : (ArrayList<SharingFile>) items) {
            if (sharingFile != null) {
                nameList.add(sharingFile.getFileName());
            }
        }

        return nameList;
    }

    /**
     * 绑定ItemViewHolder
     * @param holder
     * @param position
     */
    public void bindItemViewHolder(BaseRecycleViewHolder holder, int position) {
        // Every entry in items is assumed to be a SharingFile; any other type fails this cast
        // when the row is bound.
        SharingFile sharingFile = (SharingFile) items.get(position);
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        itemHolder.bind(sharingFile);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((BaseRecycleViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    protected class ItemViewHolder extends BaseRecycleViewHolder {
        // 缩略图
        public ImageView thumbnailView;
        // 名称
        public TextView nameView;
        /**
         * Reset on every bind, so a recycled holder previews the file it currently shows rather
         * than the one it showed before.
         */
        public SharingFile sharingFile;

        /**
         * 构造一个ItemViewHolder
         * @param view
         */
        public ItemViewHolder(View view) {
            super(view);

            // 点击事件
            view.setOnClickListener(this);

            thumbnailView = (ImageView) view.findViewById(R.id.itemThumbnailImageView);
            nameView = (TextView) view.findViewById(R.id.itemNameTextView);
        }

        /**
         * 绑定数据到视图
         * @param sharingFile
         */
        public void bind(SharingFile sharingFile) {
            this.sharingFile = sharingFile;

            nameView.setText(sharingFile.getFileName());
            // The grey default logo is handed to the loader together with the thumbnail address,
            // so the row has an image before or without the thumbnail.
            ImageLoader.display(context.getResources().getDrawable(R.drawable.default_logo_grey),
                    sharingFile.getFileThumbnail(), thumbnailView);
        }

        @Override
        public void onClick(View v) {
            // Only a strictly wider file counts as landscape: 1920x1080 is landscape, while a
            // square 800x800 file is treated as portrait.
            boolean isLandscape = (sharingFile.getWidth() > sharingFile.getHeight());
            PreviewActivity.start(context,
                    sharingFile.getDocId(), sharingFile.getSessionId(), sharingFile.getFileName(),
                    sharingFile.getFileType(), isLandscape);
        }
    }

}

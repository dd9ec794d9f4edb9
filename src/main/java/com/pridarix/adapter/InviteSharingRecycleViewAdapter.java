/*
 * Lists the files chosen for an invitation. Each row shows a thumbnail, the name, the uploader,
 * and either the image size or the page count. Tapping a row previews the file from its local path
 * and URL. The row's more button removes it. Every change to the list goes through
 * updateListHeight, which rebinds the rows and sets the RecyclerView height to 64dp per row.
 * getFilePaths and getFileMap export the current list in order.
 */
package com.pridarix.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.adapter.base.BaseRecycleViewHolder;
import com.pridarix.adapter.base.BaseRecyclerViewAdapter;
import com.pridarix.model.SharingFile;
import com.pridarix.model.StringUtils;
import com.pridarix.ui.PreviewActivity;
import com.pridarix.util.ImageLoader;
import com.obvora.model.FileItem;
import com.obvora.model.FileItemList;
import com.tornado.util.DisplayUtil;

import java.util.ArrayList;

public class InviteSharingRecycleViewAdapter extends BaseRecyclerViewAdapter<SharingFile> {
    private RecyclerView recyclerView;

    public InviteSharingRecycleViewAdapter(Context context, RecyclerView recyclerView) {
        super(context, new ArrayList<SharingFile>());
        this.recyclerView = recyclerView;
    }

    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_rcv_invite_sharingfile, parent, false);
        return new ItemViewHolder(view);
    }

    public void bindItemViewHolder(ItemViewHolder holder, int position) {
        SharingFile sharingFile = items.get(position);
        holder.sharingFile = sharingFile;
        holder.nameView.setText(sharingFile.getFileName());
        holder.uploaderView.setText(sharingFile.getUploaderName());
        // 显示文件页数或尺寸
        int numberOfPages = sharingFile.getPageCount();
        int width = sharingFile.getWidth();
        int height = sharingFile.getHeight();
        // Either dimension being 0 yields an empty string; otherwise 1920 and 1080 give
        // "1920x1080".
        String size = (width == 0 || height == 0) ? "" : (int)width + "x" + (int)height;
        // Image files show their size; every other type shows the page count with the 页 suffix,
        // for example "12页".
        holder.pagesView.setText(StringUtils.isImage(sharingFile.getFileType()) ? size : numberOfPages + "页");
        ImageLoader.displayImageWithDefault(context.getResources().getDrawable(R.drawable.default_logo_grey),
                sharingFile.getThumbnailUrl(), holder.thumbnailView);
    }

    /**
     * 添加共享文件
     * @param file 共享文件
     */
    public void addFile(SharingFile file) {
        // Null files are ignored. Nothing is notified here, so the row appears only after setFiles
        // or updateListHeight.
        if (file != null) {
            items.add(file);
        }
    }

    public void setFiles(ArrayList<SharingFile> files) {
        items.clear();
        items.addAll(files);

        updateListHeight();
    }

    public String[] getFilePaths() {
        // One path per row in list order; a file without a path leaves a null slot.
        String[] paths = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            paths[i] = items.get(i).getFilePath();
        }

        return paths;
    }

    public FileItemList getFileMap() {
        FileItemList fileMap = new FileItemList();
        for (int i = 0; i < items.size(); i++) {
            // Each entry pairs the file's document id with its file id.
            fileMap.put(new FileItem(items.get(i).getDocId(), items.get(i).getFileId()));
        }

        return fileMap;
    }

    /**
     * 此处可通过items大小更改RecycleView的大小
     */
    public void updateListHeight() {
        notifyDataSetChanged();
        // Rebinds first, then sizes the list at 64dp per row. For example, 3 files give 192dp
        // converted to pixels.
        recyclerView.getLayoutParams().height = getItemCount()*DisplayUtil.dpToPx(64.0F, context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((ItemViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    protected class ItemViewHolder extends BaseRecycleViewHolder {
        public ImageView thumbnailView;
        public TextView nameView;
        public TextView uploaderView;
        public TextView pagesView;
        public ImageButton moreButton;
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
            uploaderView = (TextView) view.findViewById(R.id.itemUploaderTextView);
            pagesView = (TextView) view.findViewById(R.id.itemPagesTextView);
            moreButton = (ImageButton) view.findViewById(R.id.itemMoreButton);
            // The row and the more button share this holder as click listener, and onClick tells
            // them apart by view id.
            moreButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.itemMoreButton) {
                // Removes by object rather than by position, so the right file goes even if
                // positions shifted since binding.
                items.remove(sharingFile);
                updateListHeight();
            } else {
                // As in the other preview paths, only a strictly wider file counts as landscape.
                boolean isLandscape = (sharingFile.getWidth() > sharingFile.getHeight());
                PreviewActivity.startPreview(context,
                        sharingFile.getFilePath(), sharingFile.getFileUrl(), sharingFile.getFileName(),
                        sharingFile.getFileType(), isLandscape);
            }
        }
    }

}

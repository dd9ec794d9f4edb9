/*
 * Binds shared-file entries to list rows showing a thumbnail, the name, the uploader and a caption
 * that is either a page count or the image dimensions. bindItemViewHolder fills each
 * ItemViewHolder from the ShareFileInfo at that position, and the holder registers itself as the
 * row's click listener with an empty handler.
 */
package com.pridarix.adapter;

import android.graphics.drawable.Drawable;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.adapter.base.BaseRecycleViewHolder;
import com.pridarix.adapter.base.BaseRecyclerViewAdapter;
import com.pridarix.common.StringUtils;
import com.pridarix.util.ImageLoader;
import com.obvora.model.sharing.ShareFileInfo;

public class SampleSharingFileRecycleViewAdapter extends BaseRecyclerViewAdapter {
    protected SampleSharingFileRecycleViewAdapter() {
        super(null, null);
    }

    public ItemViewHolder createItemViewHolder(ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.item_rcv_sample_sharingfile, viewGroup, false);
        return new ItemViewHolder(view);
    }

    public void bindItemViewHolder(ItemViewHolder holder, int position) {
        // The cast assumes every item at a bound position is a ShareFileInfo.
        ShareFileInfo item = (ShareFileInfo) items.get(position);

        holder.sharingFile = item;
        holder.nameView.setText(item.getName());
        holder.uploaderView.setText(item.getUploader());
        int pages = item.getPages();

        int width = item.getWidth();
        int height = item.getHeight();
        // The caption is empty when either dimension is 0; otherwise, for example, 1920 and 1080
        // give "1920x1080".
        String cap = width == 0 || height == 0 ? "" : width + "x" + height;

        // An empty format selects the dimension caption; any other format shows the page count
        // with the 页 suffix, e.g. 12 pages give "12页".
        holder.pagesView.setText(StringUtils.isEmpty(item.getFormat()) ? cap : pages + "页");

        // The grey default logo is looked up on every bind and passed to ImageLoader.display
        // together with the thumbnail URL.
        Drawable defaultDrawable = context.getResources().getDrawable(R.drawable.default_logo_grey);
        ImageLoader.display(defaultDrawable, item.getThumbnailUrl(), holder.thumbnailView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((ItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemViewHolder(viewGroup, viewType);
    }


    protected class ItemViewHolder extends BaseRecycleViewHolder {
        public ImageView thumbnailView;
        public TextView nameView;
        public TextView uploaderView;
        public TextView pagesView;
        public ShareFileInfo sharingFile;

        public ItemViewHolder(View view) {
            super(view);

            view.setOnClickListener(this);
            thumbnailView = (ImageView) view.findViewById(R.id.itemThumbnailImageView);
            nameView = (TextView) view.findViewById(R.id.itemNameTextView);
            uploaderView = (TextView) view.findViewById(R.id.itemUploaderTextView);
            pagesView = (TextView) view.findViewById(R.id.itemPagesTextView);
        }


        @Override
        public void onClick(View v) {

        }
    }
}

/*
 * Lists the page thumbnails of one shared file and highlights the selected page. updateData feeds
 * it: the page list is swapped only when the file id changes, but the selected page number is
 * always stored and every row is redrawn. Binding loads each thumbnail through ImageLoader and
 * paints the number label and border red for the selected page, gray for the others. Tapping a row
 * passes that row's PageInfo to the OnThumbnailClickListener if one is set.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.free.circleimageview.SelectableRoundedImageView;
import com.pridarix.R;
import com.pridarix.adapter.base.BaseRecyclerViewAdapter;
import com.pridarix.util.ImageLoader;
import com.obvora.model.sharing.PageInfo;

import java.util.ArrayList;

public class ThumbnailRecycleViewAdapter extends BaseRecyclerViewAdapter {
    /**
     * Holds a page number, not a list position, and stays -1 until updateData supplies one.
     */
    private int selectedPage = -1;
    /**
     * Id of the file whose pages are in items; updateData compares against it to decide whether to
     * reload.
     */
    private String fileId = "";
    private ThumbnailRecycleViewAdapter.OnThumbnailClickListener listener;

    public ThumbnailRecycleViewAdapter(Context context) {
        super(context, new ArrayList<PageInfo>());
    }

    public ThumbnailViewHolder createThumbnailViewHolder(ViewGroup parent, int viewType){
        View v = inflater.inflate(R.layout.item_file_thumbnail_layout, parent, false);
        return new ThumbnailViewHolder(v);
    }

    public void setListener(ThumbnailRecycleViewAdapter.OnThumbnailClickListener listener) {
        this.listener = listener;
    }

    public void bindThumbnailViewHolder(final ThumbnailViewHolder holder, int position) {
        PageInfo pageInfo = (PageInfo) items.get(position);
        holder.page = pageInfo;
        Drawable errorDrawable = context.getResources().getDrawable(R.drawable.sharing_loading_error);
        ImageLoader.display(errorDrawable,pageInfo.getThumbnailUrl(),holder.imageView);
        holder.pageNumView.setText(pageInfo.getPageNumber()+"");

        // Selection is matched by page number: with selectedPage 3, only the row whose PageInfo
        // reports page 3 turns red, whatever its list position.
        if (pageInfo.getPageNumber() == selectedPage) {
            holder.pageNumView.setBackgroundColor(Color.RED);
            holder.imageView.setBorderColor(Color.RED);
        } else {
            holder.pageNumView.setBackgroundColor(Color.GRAY);
            holder.imageView.setBorderColor(Color.GRAY);
        }
    }

    protected void dispatchClick(PageInfo pageInfo) {
        // Taps made before setListener are dropped.
        if (listener != null) {
            listener.onThumbnailClick(pageInfo);
        }
    }

    public void updateData(String fileId, ArrayList<PageInfo> pageInfoList, int selectedPage) {
        // the page list is only replaced when a different file is shown
        if (!TextUtils.equals(fileId, this.fileId)) {
            items.clear();
            items.addAll(pageInfoList);
            this.fileId = fileId;
        }
        // Stored and redrawn even for the same file, so moving the selection needs no new list; a
        // different list passed with an unchanged file id is ignored.
        this.selectedPage = selectedPage;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindThumbnailViewHolder((ThumbnailViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createThumbnailViewHolder(parent, viewType);
    }

    class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        SelectableRoundedImageView imageView;
        TextView pageNumView;
        public View rootView;
        public PageInfo page;
        public ThumbnailViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.itemRootView);
            // Only the root view listens, and onClick sends the PageInfo stored by the latest
            // bind.
            rootView.setOnClickListener(this);
            imageView = (SelectableRoundedImageView)itemView.findViewById(R.id.itemPageImageView);
            pageNumView = (TextView)itemView.findViewById(R.id.itemPageNumTextView);
        }

        @Override
        public void onClick(View v) {
            dispatchClick(page);
        }
    }

    public interface OnThumbnailClickListener {
        public void onThumbnailClick(PageInfo page);
    }
}

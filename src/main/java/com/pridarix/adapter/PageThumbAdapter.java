/*
 * Shows a document's page thumbnails in a RecyclerView and highlights the selected page. setData
 * replaces the thumbnail list only when the document key changes, but it updates the selected page
 * on every call. Taps report the adapter position to an OnPageSelectedListener.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.pridarix.R;
import com.pridarix.adapter.base.RecyclerListAdapter;
import com.pridarix.util.ImageLoader;

import java.util.ArrayList;

public class PageThumbAdapter extends RecyclerListAdapter<PageThumbAdapter.PageViewHolder, String> {

    // 当前选中页码
    private int selectedPage = -1;
    // 文档缓存id
    private String currentKey = "";
    // 点击监听器
    private OnPageSelectedListener listener;

    public PageThumbAdapter(Context context) {
        super(context, new ArrayList<String>());
    }

    public void setData(String key, ArrayList<String> thumbs, int page) {
        // With the same key the existing thumbnails are kept even if another list is passed, so
        // setData(k, list, 3) after setData(k, list, 1) only moves the highlight.
        if (!TextUtils.equals(key, currentKey)) {
            items.clear();
            items.addAll(thumbs);
            currentKey = key;
        }
        selectedPage = page;

       // A full refresh repaints both the previously selected row and the newly selected one.
       notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(PageViewHolder holder, int position) {
        String thumb = items.get(position);
        ImageLoader.loadThumbnail(getDrawableCompat(R.drawable.footer_bg), thumb, holder.thumbView);
        holder.pageNumberView.setText(String.valueOf(position + 1));
        // Positions are zero-based while selectedPage is one-based, so position 2 is highlighted
        // when selectedPage is 3; the initial -1 matches no row.
        if (position + 1 == selectedPage) {
            holder.pageNumberView.setBackgroundColor(Color.RED);
            holder.thumbView.setBorderColor(Color.RED);
        } else {
            holder.pageNumberView.setBackgroundColor(Color.GRAY);
            holder.thumbView.setBorderColor(Color.GRAY);
        }
    }

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.float_page_item, parent, false);
        return new PageViewHolder(view);
    }

    public void setOnPageSelectedListener(OnPageSelectedListener listener) {
        this.listener = listener;
    }

    /** 页面监听器 */
    public interface OnPageSelectedListener {

        public void onPageSelected(int position);

    }

    /** 页面项 */
    class PageViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        // 页面内容
        public View container;
        // 页面缩略图
        public RoundedImageView thumbView;
        // 页码
        public TextView pageNumberView;

        public PageViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.page_item);
            container.setOnClickListener(this);
            thumbView = (RoundedImageView) itemView.findViewById(R.id.page_item_thumb);
            pageNumberView = (TextView) itemView.findViewById(R.id.page_item_num);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Reports the zero-based adapter position, unlike the one-based page number that
                // setData takes.
                listener.onPageSelected(getAdapterPosition());
            }
        }

    }

}

/*
 * Shows the files attached to a reservation as tiles. The view type selects either an add tile or
 * a file tile, and the add tile and the list behaviour come from BaseReservationRecyclerAdapter.
 * Binding fills only file holders, taking the entry through getItemAt. Each file tile shows a
 * delete badge while the inherited noAddButton flag is true, and tapping the badge removes that
 * file through removeItem. getSharingFileNames and getSharingFileMap export the list, skipping
 * null entries.
 */
package com.pridarix.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.adapter.base.BaseRecycleViewHolder;
import com.pridarix.adapter.base.BaseReservationRecyclerAdapter;
import com.pridarix.model.SharingFileEntry;
import com.pridarix.util.ImageLoader;
import com.obvora.model.FileItem;
import com.obvora.model.FileItemList;

import java.util.ArrayList;

public class ReservationSharingfileRecycleViewAdapter extends BaseReservationRecyclerAdapter<SharingFileEntry> {

    public ReservationSharingfileRecycleViewAdapter(Context context) {
        super(context, new ArrayList<SharingFileEntry>());
    }

    /**
     * 创建ItemViewHolder
     * @param parent
     * @param viewType
     * @return
     */
    public BaseRecycleViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        BaseRecycleViewHolder holder;
        // 1：添加按钮
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.item_rcv_reserve_sharingfile_add, parent, false);
            holder = new ItemAddViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.item_rcv_reserve_sharingfile, parent, false);
            holder = new ItemSharingFileViewHolder(view);
        }
        return holder;
    }

    /**
     * 获取所有文件名称
     * @return
     */
    public ArrayList<String> getSharingFileNames() {
        ArrayList<String> nameList = new ArrayList<String>();
        // Null entries are skipped, so the names keep list order but can be fewer than the
        // entries.
        for (SharingFileEntry sharingFile: items) {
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
        // Add tiles carry no file and are left untouched.
        if (holder instanceof ItemSharingFileViewHolder) {
            SharingFileEntry sharingFile = (SharingFileEntry)getItemAt(position);
            ItemSharingFileViewHolder itemHolder = (ItemSharingFileViewHolder)holder;
            itemHolder.bind(sharingFile);
        }
    }

    public FileItemList getSharingFileMap() {
        FileItemList fileMap = new FileItemList();
        // Entries are read as FileItem, the type SharingFileEntry is assignable to, and each
        // non-null one is put into the map as is.
        for (FileItem sharingFile: items) {
            if (sharingFile != null) {
                fileMap.put(sharingFile);
            }
        }

        return fileMap;
    }

    @Override
    public void onBindViewHolder(BaseRecycleViewHolder holder, int position) {
        bindItemViewHolder((BaseRecycleViewHolder)holder, position);
    }

    @Override
    public BaseRecycleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    protected class ItemSharingFileViewHolder extends BaseReservationRecyclerAdapter<SharingFileEntry>.ItemDetailViewHolder {
        private SharingFileEntry sharingFile;
        // 缩略图
        private ImageView thumbnailView;
        // 图标
        private View deleteView;
        // 名称
        private TextView nameView;


        /**
         * 构造一个ItemSharingFileViewHolder
         * @param view
         */
        public ItemSharingFileViewHolder(View view) {
            super(view);

            // The thumbnail is found under the item_avatar_imageview id, the same id the
            // participant layout uses for its avatar.
            thumbnailView = (ImageView) view.findViewById(R.id.item_avatar_imageview);
            deleteView = view.findViewById(R.id.item_delete_view);
            deleteView.setOnClickListener(this);
            nameView = (TextView) view.findViewById(R.id.name_textView);
        }

        /**
         * 绑定数据到视图
         * @param sharingFile
         */
        public void bind(SharingFileEntry sharingFile) {
            this.sharingFile = sharingFile;
            // The delete badge is visible only while noAddButton is true; otherwise it is hidden
            // but still takes up space.
            deleteView.setVisibility(noAddButton ? View.VISIBLE : View.INVISIBLE);
            nameView.setText(this.sharingFile.getDisplayName());
            ImageLoader.displayImage(this.sharingFile.getThumbnailUrl(), thumbnailView);
        }


        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.item_delete_view) {
                // Removes the entry bound to this tile, so the right file goes even after earlier
                // removals shifted positions.
                removeItem(sharingFile);
            }
        }
    }

}

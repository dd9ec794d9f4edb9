/*
 * Shows a conference's attachments as a grid of square thumbnails and opens a preview when one is
 * tapped. onCreate reads the list from the EXTRA_ATTACHMENT extra, sizes the grid columns to the
 * screen width and hands the list to AttachmentAdapter. Each view holder remembers the position it
 * was last bound to and reports it through ItemClickListener. Image attachments open in a picture
 * viewer together with every other image in the list, while other files open in a document
 * preview.
 */
package com.pridarix.ui.conference.room;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.base.BaseViewHolder;
import com.pridarix.adapter.base.ReplaceableRecyclerAdapter;
import com.pridarix.model.ConfAttachment;
import com.pridarix.model.LocalFileBrowser;
import com.pridarix.model.PictureEntity;
import com.pridarix.util.ImageLoader;

import java.util.ArrayList;

public class ConfRoomAttachmentActivity extends BaseActivity {

    static final String EXTRA_ATTACHMENT = "com.pridarix.ui.conference.room.ConfRoomAttachmentActivity.EXTRA_ATTACHMENT";

    /**
     * Every cell is made itemSize pixels square, a size the activity computes once from the screen
     * width.
     */
    private class AttachmentAdapter extends ReplaceableRecyclerAdapter<ConfAttachment> {

        private final int itemSize;
        private ItemClickListener clickListener;

        private class AttachmentViewHolder extends BaseViewHolder {

            private final ImageView thumbnail;
            private final TextView pageLabel;

            /**
             * This is updated on each bind because recycled holders are reused for other rows;
             * onClick reports this index rather than looking it up again.
             */
            private int position;

            public AttachmentViewHolder(View itemView) {
                super(itemView);
                thumbnail = (ImageView) itemView.findViewById(R.id.iv_attachment);
                pageLabel = (TextView) itemView.findViewById(R.id.tv_page_count);
                itemView.setOnClickListener(this);
            }

            public void bind(int position, ConfAttachment attachment) {
                this.position = position;
                ImageLoader.loadImage(attachment.thumbnailUrl, thumbnail);
                // Images need no page count, so the label is hidden for them. Other files show the
                // extension upper-cased plus the page count: an extension of "pdf" with 12 pages
                // gives "PDF(12页)".
                if (LocalFileBrowser.isImageExtension(attachment.extension)) {
                    pageLabel.setVisibility(View.GONE);
                } else {
                    pageLabel.setVisibility(View.VISIBLE);
                    pageLabel.setText(String.format("%s(%d页)", attachment.extension.toUpperCase(), attachment.pageCount));
                }
            }

            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onItemClick(position);
                }
            }
        }

        public AttachmentAdapter(Context context, int itemSize) {
            super(context);
            this.itemSize = itemSize;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            ConfAttachment attachment = getItem(position);
            AttachmentViewHolder attachmentHolder = (AttachmentViewHolder) holder;
            attachmentHolder.bind(position, attachment);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.recycler_item_conf_room_attachment, parent, false);
            // This overrides the layout's own width and height so that each cell exactly fills its
            // grid column.
            itemView.getLayoutParams().width = itemSize;
            itemView.getLayoutParams().height = itemSize;
            return new AttachmentViewHolder(itemView);
        }

        public void setOnItemClickListener(ItemClickListener listener) {
            this.clickListener = listener;
        }
    }

    interface ItemClickListener {

        void onItemClick(int position);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conf_room_attachments);
        setTitle2("附件");
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        ArrayList<ConfAttachment> attachments = intent.getParcelableArrayListExtra(EXTRA_ATTACHMENT);
        // A missing extra is treated as an empty list, so the empty view is shown instead of
        // failing on a null list below.
        if (attachments == null) {
            attachments = new ArrayList<>();
        }

        View emptyView = findViewById(R.id.empty_view);
        // The empty view is visible only when there are no attachments, and tapping it closes the
        // screen.
        emptyView.setVisibility(attachments.size() == 0 ? View.VISIBLE : View.GONE);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 获取屏幕尺寸
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);

        final int itemWidth = getResources().getDimensionPixelOffset(R.dimen.conf_attachment_standard_width);

        // 计算列表项个数
        int column = point.x / itemWidth;

        // 重新计算列表项的宽度
        int spacing = 0;
        // The column count is the screen width divided by the standard item width, rounded down,
        // and any leftover width is spread over the columns. For example, a 1080 px screen with a
        // 320 px standard width gives 3 columns, and with zero spacing each cell becomes 1080 / 3
        // = 360 px.
        int dedicateSpace = point.x - (column - 1) * spacing;
        final int recalculatedItemSize = dedicateSpace / column;

        // 初始化 Recycler View
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_attachments);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, column, GridLayoutManager.VERTICAL, false));

        // 初始化 适配器
        final AttachmentAdapter adapter = new AttachmentAdapter(activity, recalculatedItemSize);
        recyclerView.setAdapter(adapter);
        adapter.setItems(attachments);
        adapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                int count = adapter.getItemCount();
                final ConfAttachment confAttachment = (ConfAttachment) adapter.getItem(position);
                if (LocalFileBrowser.isImageExtension(confAttachment.extension)) {
                    // This builds a list of image attachments only, so imagePosition is an index
                    // into that filtered list, not an adapter position. For example, with [PDF,
                    // JPG, PNG], tapping the PNG is adapter position 2 but imagePosition 1. The
                    // tapped item is matched with ConfAttachment.equals.
                    int imagePosition = -1;
                    ArrayList<PictureEntity> pictureEntities = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        final ConfAttachment attachment = (ConfAttachment) adapter.getItem(i);
                        if (LocalFileBrowser.isImageExtension(attachment.extension)) {
                            pictureEntities.add(new PictureEntity(attachment.url, attachment.originalUrl, attachment.name));
                            if (attachment.equals(confAttachment)) {
                                imagePosition = pictureEntities.size() - 1;
                            }
                        }
                    }
                    PicturePreviewActivity.start(activity, pictureEntities.toArray(new PictureEntity[pictureEntities.size()]), imagePosition);
                } else {
                    // A non-image attachment goes to the document preview with its own id, name
                    // and url; no other attachments are passed.
                    DocumentPreviewActivity.start(activity, confAttachment.id, confAttachment.name, confAttachment.url);
                }
            }
        });
    }
}

/*
 * Shows a conference's shared files as a list, one row per ShareFileInfo, with a play marker and a
 * delete button. Each bind and each tap asks the controller exposed by sharingProvider for the
 * current user id and canManage() again, so each row reflects the controller's state when it is
 * drawn or tapped. A row tap may ask the controller to play a file. A delete tap opens a
 * confirmation dialog, and only confirming it sends the delete request.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.adapter.base.BaseRecycleViewHolder;
import com.pridarix.adapter.base.BaseRecyclerViewAdapter;
import com.pridarix.core.StringUtils;
import com.pridarix.listener.ConferenceActivityListener;
import com.pridarix.util.ImageLoader;
import com.obvora.controller.callback.OperationCallback;
import com.obvora.model.sharing.ShareFileInfo;

import java.util.ArrayList;

public class TabSharingFilesRecycleViewAdapter extends BaseRecyclerViewAdapter {
    /**
     * Supplies the sharing controller, which is looked up on every bind and click rather than
     * cached.
     */
    private ConferenceActivityListener sharingProvider;

    public TabSharingFilesRecycleViewAdapter(Context context, ConferenceActivityListener sharingProvider) {
        super(context, new ArrayList<ShareFileInfo>());
        this.sharingProvider = sharingProvider;
    }

    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType){
        View v = inflater.inflate(R.layout.item_conftab_sharings_rcview_layout, parent, false);
        return new ItemViewHolder(v);
    }

    public void bindItemViewHolder(final ItemViewHolder holder, int position) {
        holder.fileInfo = (ShareFileInfo) items.get(position);
        holder.bind();
    }

    /**
     * Refills the list inherited from the base adapter in place but does not call
     * notifyDataSetChanged, so visible rows change only once the adapter is notified.
     */
    public void replaceItems(ArrayList<ShareFileInfo> data) {
        items.clear();
        items.addAll(data);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((ItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    protected class ItemViewHolder extends BaseRecycleViewHolder {
        private TextView nameView;
        private ImageView thumbnailView;
        private TextView typeView;
        private View playStateView;
        private ShareFileInfo fileInfo;
        private View deleteButton;

        public ItemViewHolder(View itemView) {
            super(itemView);
            // The whole row and the delete button both send taps to this holder's onClick, which
            // tells them apart by view id.
            itemView.setOnClickListener(this);
            nameView = (TextView)itemView.findViewById(R.id.item_name_txtview);
            thumbnailView = (ImageView)itemView.findViewById(R.id.item_thumbnail_imgview);
            typeView = (TextView)itemView.findViewById(R.id.item_type_txtview);
            playStateView = itemView.findViewById(R.id.item_state_play_imgview);
            deleteButton = itemView.findViewById(R.id.share_delete_btn);
            deleteButton.setOnClickListener(this);
        }

        public void bind(){
            nameView.setText(fileInfo.getName());
            // The marker shows when the file's owner id equals the controller's current user id;
            // TextUtils.equals also counts two nulls as equal.
            boolean isPlaying = TextUtils.equals(sharingProvider.getSharingController().getCurrentUserId(),fileInfo.getOwnerId());
            playStateView.setVisibility(isPlaying?View.VISIBLE:View.INVISIBLE);
            Drawable errorDrawable = context.getResources().getDrawable(R.drawable.default_picture);
            ImageLoader.display(errorDrawable,fileInfo.getThumbnailUrl(),thumbnailView);
            // One of two fixed labels, chosen by whether StringUtils.isImageType accepts the
            // file's MIME type.
            typeView.setText(StringUtils.isImageType(fileInfo.getMimeType())?"图片":"文档");
            // GONE rather than INVISIBLE, so for users who cannot manage, the row lays out as if
            // the button were absent.
            deleteButton.setVisibility(!sharingProvider.getSharingController().canManage()?View.GONE:View.VISIBLE);
        }
        @Override
        public void onClick(View v) {
            if (R.id.share_delete_btn == v.getId()){
                // Keep the file shown at tap time, since the holder may be rebound before confirm.
                final ShareFileInfo fileInfo = this.fileInfo;
                new AlertDialog.Builder(context).setTitle("移除文档").setMessage(String.format("移除该文档:%s",fileInfo.getName())).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When the file's owner is the current user, the controller must first
                        // grant the host role, and deleteFile runs only in that callback's
                        // onSuccess; for any other owner, deleteFile is sent at once.
                        if (TextUtils.equals(fileInfo.getOwnerId(),sharingProvider.getSharingController().getCurrentUserId())) {
                            sharingProvider.getSharingController().requestHostRole(new OperationCallback() {
                                @Override
                                public void onSuccess() {
                                    sharingProvider.getSharingController().deleteFile(fileInfo.getFileId(), fileInfo.getOwnerId(), null);
                                }

                                @Override
                                public void onFailure(int i, int errcode, String errmsg) {

                                }
                            });
                        }
                        else {
                            sharingProvider.getSharingController().deleteFile(fileInfo.getFileId(),fileInfo.getOwnerId(),null);
                        }
                    }
                }).setNegativeButton("取消",null).show();
                // Stops a delete tap from falling through to the play logic below.
                return;
            }
            boolean isPlaying = TextUtils.equals(fileInfo.getOwnerId(),sharingProvider.getSharingController().getCurrentUserId());
            // Play is requested only by users who can manage and only for files whose owner is not
            // the current user, so tapping the row already marked as playing does nothing.
            if (sharingProvider.getSharingController().canManage() && !isPlaying){
                sharingProvider.getSharingController().playFile(fileInfo.getOwnerId(),null);
            }
        }

    }
}

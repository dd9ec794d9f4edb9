/*
 * Shows a list of UploadFileInfo items, each with a type icon, name, status text and one action
 * button. The button's text and handler depend on the item's state. Each press is forwarded to the
 * UploadActionListener set through setActionListener, with that row's item. setData replaces the
 * items and redraws the list.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.LocalFileBrowser;
import com.pridarix.model.UploadFileInfo;
import com.pridarix.util.ImageLoader;

import app.logging.ViewUtils;

import java.util.ArrayList;

/**
 * 上传文件列表适配器
 */

public class UploadListAdapter extends ListBaseAdapter<UploadFileInfo> {

    /**
     * Callbacks for the row button: onCancel while uploading, onWait while queued, and onRetry
     * after a cancel or a failure.
     */
    public interface UploadActionListener {
        void onWait(UploadFileInfo fileInfo);
        void onRetry(UploadFileInfo fileInfo);
        void onCancel(UploadFileInfo fileInfo);
    }

    /**
     * Null until setActionListener is called; every button handler checks it before calling.
     */
    private UploadActionListener listener = null;

    public UploadListAdapter(Context context) {
        super(context, new ArrayList<UploadFileInfo>());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.list_item_file_upload, parent, false);

        final UploadFileInfo info = items.get(position);

        ImageView icon = ViewUtils.findViewCached(convertView, R.id.upload_type_icon);
        // The icon comes from the extension; it is shown as is, or used as the placeholder while
        // an image file loads.
        Drawable typeIcon = getDrawableCompat(LocalFileBrowser.getIconRes(info.getExtension()));

        String extension = info.getExtension();
        if (TextUtils.equals(extension, "png")
                || TextUtils.equals(extension, "PNG")
                || TextUtils.equals(extension, "jpg")
                || TextUtils.equals(extension, "JPG")
                || TextUtils.equals(extension, "jpeg")
                || TextUtils.equals(extension, "JPEG")) {
            ImageLoader.display(typeIcon, "file://" + info.getPath(), icon);
        }
        else {
            icon.setImageDrawable(typeIcon);
        }
        TextView nameView = ViewUtils.findViewCached(convertView, R.id.upload_name_view);
        TextView statusView = ViewUtils.findViewCached(convertView, R.id.upload_progress_view);
        Button cancelView = ViewUtils.findViewCached(convertView, R.id.upload_cancel_view);

        // Handler, text and visibility are reset first because a recycled row keeps the last
        // item's values; states that need no handler leave the button with none.
        cancelView.setOnClickListener(null);
        cancelView.setText("取消");
        
        nameView.setText(info.getName());

        cancelView.setVisibility(View.VISIBLE);

        switch (info.getState()) {
            // 上传中，显示进度
            case 0:
                // Progress is taken as a fraction of size: 300 of 1200 gives 0.25, shown as 25%.
                // The int cast truncates, so 0.999 shows 99%.
                double value = info.getProgress() * 1.0 / info.getSize();
                int percent = (int)(value * 100);
                statusView.setText(String.valueOf(percent) + "%");

                // info is final so the handler can capture it; binding the row again replaces the
                // handler, so a press always reports the item currently shown.
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onCancel(info);
                        }
                    }
                });
                break;

            // 准备好排队
            case 1:
                statusView.setText("请稍候……");

                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onWait(info);
                        }
                    }
                });
                break;

                // 上传成功
            case 4:
                statusView.setText("上传完成");
                // INVISIBLE hides the finished row's button but keeps its space.
                cancelView.setVisibility(View.INVISIBLE);
                break;

                // 取消
            case 3:
                // Cancelled and failed uploads both turn the button into a retry that calls
                // onRetry.
                cancelView.setText("重传");
                statusView.setText("已取消");
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onRetry(info);
                        }
                    }
                });
                break;

                // 失败
            case 2:
                cancelView.setText("重传");
                statusView.setText("上传失败");
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onRetry(info);
                        }
                    }
                });
                break;

            default:
                // A state outside the known ones shows a waiting text and no button.
                statusView.setText("计算中……");
                cancelView.setVisibility(View.INVISIBLE);
                break;
        }

        return convertView;
    }

    public void setData(ArrayList<UploadFileInfo> list) {
        // A null list leaves the current items unchanged; otherwise its contents are copied in and
        // the list is redrawn.
        if (list == null)
            return;
        items.clear();
        items.addAll(list);
        this.notifyDataSetChanged();
    }

    public void setActionListener(UploadActionListener listener) {
        this.listener = listener;
    }
}

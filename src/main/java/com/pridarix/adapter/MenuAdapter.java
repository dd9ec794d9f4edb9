/*
 * Drives a RecyclerView menu of conference actions whose labels and icons reflect live meeting
 * state read from a ConferenceInfoProvider. The constructor fills a fixed list of nine MenuItem2
 * entries, and each entry's type also serves as its view type. onCreateViewHolder picks a holder
 * subclass for each type, and each holder's bind either chooses between the normal and toggled
 * title and icon or appends a file count. Clicks on any row go through MenuHolder.onClick to the
 * OnMenuClickListener along with the holder's type, and they are dropped while no listener is set.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.pridarix.R;
import com.pridarix.adapter.base.BaseViewHolder;
import com.pridarix.adapter.base.RecyclerListAdapter;
import com.pridarix.callback.ConferenceInfoProvider;
import com.pridarix.model.LocalFileBrowser;
import com.obvora.model.sharing.SharingFile;

import java.util.ArrayList;

import app.logging.LogUtils;

public class MenuAdapter extends RecyclerListAdapter<MenuAdapter.MenuHolder, MenuAdapter.MenuItem2> {

    // 会议控制接口
    private ConferenceInfoProvider meetingController;
    // 点击监听器
    private OnMenuClickListener listener;

    public MenuAdapter(Context context, ConferenceInfoProvider meetingController) {
        super(context, new ArrayList<MenuItem2>());
        // Insertion order is display order; the first argument is both the item type and the view
        // type, so it must be one of the values onCreateViewHolder handles.
        items.add(new MenuItem2(9, "视频", "视频", R.drawable.menu_video, R.drawable.menu_video_disable));
        items.add(new MenuItem2(10, "共享屏幕", "共享屏幕", R.drawable.menu_clipboard, R.drawable.menu_clipboard_disable));
        items.add(new MenuItem2(0, "拍照", "拍照", R.drawable.menu_photo, R.drawable.menu_photo));
        items.add(new MenuItem2(6, "暖场音乐", "暖场音乐", R.drawable.menu_music, R.drawable.menu_music_disable));
        items.add(new MenuItem2(1, "照片", "照片", R.drawable.menu_album, R.drawable.menu_album));
        items.add(new MenuItem2(2, "资料", "资料", R.drawable.menu_file, R.drawable.menu_file));
        items.add(new MenuItem2(4, "录制回放", "停止录制", R.drawable.menu_record, R.drawable.menu_record_disable));
        items.add(new MenuItem2(5, "全部静音", "取消静音", R.drawable.menu_mute, R.drawable.menu_mute_disable));
        items.add(new MenuItem2(7, "反锁", "打开房门", R.drawable.menu_lock, R.drawable.menu_lock_disable));
        this.meetingController = meetingController;
    }

    @Override
    public void onBindViewHolder(MenuHolder holder, int position) {
        // The holder built for this position's view type receives the item; the base bind ignores
        // items whose type differs from the holder's.
        holder.bind(items.get(position));
    }

    @Override
    public MenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.menu_item, parent, false);
        // Type 0 uses the base holder, which shows only the static title and icon, while every
        // other known type gets a subclass that reflects meeting state.
        if (viewType == 0) {
            return new MenuHolder(view, viewType);
        }
        if (viewType == 1) {
            return new PhotoHolder(view);
        }
        if (viewType == 2) {
            return new DocumentHolder(view);
        }
        if (viewType == 4) {
            return new RecordHolder(view);
        }
        if (viewType == 5) {
            return new MuteHolder(view);
        }
        if (viewType == 6) {
            return new MusicHolder(view);
        }
        if (viewType == 7) {
            return new LockHolder(view);
        }
        if (viewType == 9) {
            return new VideoHolder(view);
        }
        if (viewType == 10) {
            return new ShareScreenHolder(view);
        }
        return null;
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type is used directly as the view type, so holders are recycled only among
        // items of the same type.
        return items.get(position).type;
    }

    /** 菜单项 */
    public class MenuItem2 {

        // 标识
        public final int type;
        // 文本
        public final String title;
        // 切换文本
        public final String toggledTitle;
        // 图标
        @DrawableRes
        public final int icon;
        // 切换图标
        @DrawableRes
        public final int toggledIcon;

        /**
         * The toggled title and icon are used only by holders whose bind checks a meeting state
         * flag; the photo, album and file entries pass the same drawable for both.
         */
        public MenuItem2(int type, String title, String toggledTitle, @DrawableRes int icon,
                         @DrawableRes int toggledIcon) {
            this.type = type;
            this.title = title;
            this.toggledTitle = toggledTitle;
            this.icon = icon;
            this.toggledIcon = toggledIcon;
        }
    }

    /** 菜单点击监听器 */
    public interface OnMenuClickListener {

        /**
         * Receives the clicked view and the holder's type, the same number given as the first
         * MenuItem2 argument.
         */
        void onMenuClick(View view, int type);

    }

    /** 菜单 */
    protected class MenuHolder extends BaseViewHolder {

        // 菜单类型
        int type;
        // 文本
        protected TextView titleView;
        // 图标
        ImageView iconView;

        /**
         * The type is fixed at construction and used both to check items in bind and to report
         * clicks.
         */
        public MenuHolder(View itemView, int type) {
            super(itemView);
            this.type = type;
            // The whole row is the click target, with this holder as its listener.
            itemView.setOnClickListener(this);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
        }

        public void bind(MenuItem2 item) {
            // A mismatched item is logged and left unbound, so the row keeps whatever it showed
            // before.
            if (item.type != type) {
                LogUtils.logWarning(tag, "refreshUI: Invalid item type " + item.type);
                return;
            }
            titleView.setText(item.title);
            // The base bind always shows the untoggled title and icon; subclasses that follow
            // meeting state override it.
            iconView.setImageDrawable(context.getResources().getDrawable(item.icon));
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onMenuClick(view, type);
            }
        }
    }

    /** 照片 */
    protected class PhotoHolder extends MenuHolder {

        public PhotoHolder(View view) {
            super(view, 1);
        }

        @Override
        public void bind(MenuItem2 item) {
            super.bind(item);
            int photoCount = 0;
            // Counts the shared files whose type passes the image-extension check; DocumentHolder
            // counts the rest, so the two counts together cover every shared file.
            for (final SharingFile file : meetingController.getRecordInfo().getSharingFiles()) {
                if (LocalFileBrowser.isImageExtension(file.getFileType())) {
                    photoCount++;
                }
            }
            // Replaces the title set by super.bind with the title plus the count in parentheses,
            // e.g. three images give title(3).
            titleView.setText(String.format("%s(%d)", item.title, photoCount));
        }
    }

    /** 资料 */
    protected class DocumentHolder extends MenuHolder {

        public DocumentHolder(View view) {
            super(view, 2);
        }

        @Override
        public void bind(MenuItem2 item) {
            super.bind(item);
            int fileCount = 0;
            for (final SharingFile file : meetingController.getRecordInfo().getSharingFiles()) {
                if (!LocalFileBrowser.isImageExtension(file.getFileType())) {
                    fileCount++;
                }
            }
            titleView.setText(String.format("%s(%d)", item.title, fileCount));
        }
    }

    /** 录制 */
    protected class RecordHolder extends MenuHolder {

        public RecordHolder(View view) {
            super(view, 4);
        }

        @Override
        public void bind(MenuItem2 item) {
            // Unlike the counting holders, this bind does not call super.bind, so it skips the
            // type check and sets both views itself; the following holders work the same way.
            if (meetingController.getRecordInfo().isRecordingEnabled()) {
                titleView.setText(item.toggledTitle);
                iconView.setImageDrawable(context.getResources().getDrawable(item.toggledIcon));
            } else {
                titleView.setText(item.title);
                iconView.setImageDrawable(context.getResources().getDrawable(item.icon));
            }
        }
    }

    /** 静音 */
    protected class MuteHolder extends MenuHolder {

        public MuteHolder(View view) {
            super(view, 5);
        }

        @Override
        public void bind(MenuItem2 item) {
            // Shows the toggled entry while the record info reports video enabled.
            if (meetingController.getRecordInfo().isVideoEnabled()) {
                titleView.setText(item.toggledTitle);
                iconView.setImageDrawable(context.getResources().getDrawable(item.toggledIcon));
            } else {
                titleView.setText(item.title);
                iconView.setImageDrawable(context.getResources().getDrawable(item.icon));
            }
        }
    }

    /** 反锁 */
    protected class LockHolder extends MenuHolder {

        public LockHolder(View view) {
            super(view, 7);
        }

        @Override
        public void bind(MenuItem2 item) {
            // Shows the toggled entry while the record info reports audio enabled.
            if (meetingController.getRecordInfo().isAudioEnabled()) {
                titleView.setText(item.toggledTitle);
                iconView.setImageDrawable(context.getResources().getDrawable(item.toggledIcon));
            } else {
                titleView.setText(item.title);
                iconView.setImageDrawable(context.getResources().getDrawable(item.icon));
            }
        }
    }

    /** 音乐 */
    protected class MusicHolder extends MenuHolder {

        public MusicHolder(View view) {
            super(view, 6);
        }

        @Override
        public void bind(MenuItem2 item) {
            // Shows the toggled entry while the record info reports recording active.
            if (meetingController.getRecordInfo().isRecordingActive()) {
                titleView.setText(item.toggledTitle);
                iconView.setImageDrawable(context.getResources().getDrawable(item.toggledIcon));
            } else {
                titleView.setText(item.title);
                iconView.setImageDrawable(context.getResources().getDrawable(item.icon));
            }
        }
    }

    /** 视频 */
    protected class VideoHolder extends MenuHolder {

        public VideoHolder(View view) {
            super(view, 9);
        }

        @Override
        public void bind(MenuItem2 item) {
            // Capture source types 1 and 2 select the toggled entry, while ShareScreenHolder
            // toggles only on type 3, so for one state at most one of the two entries is toggled.
            int mode = meetingController.getRecordInfo().getCaptureSourceType();
            if (mode == 1 || mode == 2) {
                titleView.setText(item.toggledTitle);
                iconView.setImageDrawable(context.getResources().getDrawable(item.toggledIcon));
            } else {
                titleView.setText(item.title);
                iconView.setImageDrawable(context.getResources().getDrawable(item.icon));
            }
        }
    }

    protected class ShareScreenHolder extends MenuHolder {

        public ShareScreenHolder(View view) {
            super(view, 10);
        }

        @Override
        public void bind(MenuItem2 item) {
            if (meetingController.getRecordInfo().getCaptureSourceType() == 3) {
                titleView.setText(item.toggledTitle);
                iconView.setImageDrawable(context.getResources().getDrawable(item.toggledIcon));
            } else {
                titleView.setText(item.title);
                iconView.setImageDrawable(context.getResources().getDrawable(item.icon));
            }
        }
    }

}

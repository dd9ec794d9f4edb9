/*
 * RecyclerView adapter for shared-file thumbnails followed by one extra "add" cell. getItemCount
 * adds that cell after the files, but only when there is at least one file. getItemViewType marks
 * it as type 1, onCreateViewHolder builds an AddFileViewHolder for it and onBindViewHolder never
 * binds it. The highlighted file is the one whose docId equals selectedId. updateFiles takes that
 * id from the weakly held VoipCallSession's getHostName. It then either replaces the list and
 * rebinds everything, or, if only the id moved, rebinds just the old and new highlighted rows.
 * Clicking a file that is not highlighted asks the session's getMemberInfo for its docId.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.logging.DensityUtils;
import app.logging.LogUtils;

import com.pridarix.R;
import com.pridarix.adapter.base.BaseViewHolder;
import com.pridarix.adapter.base.RecyclerListAdapter;
import com.pridarix.util.ImageLoader;
import com.obvora.model.call.VoipCallSession;
import com.obvora.model.sharing.SharingFile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SharingFileAdapter extends RecyclerListAdapter<SharingFileAdapter.SharingFileViewHolder, SharingFile> {

    /**
     * Null until the first updateFiles that runs with a live session; read by every bind to decide
     * highlighting.
     */
    String selectedId; // 当前高亮的文件ID

    private final int thumbSize;

    /**
     * Weak, so the adapter does not keep the session alive; updateFiles and clicks do nothing once
     * it has been collected.
     */
    private WeakReference<VoipCallSession> activityRef;

    private SharingFileAdapter.OnItemClickListener itemClickListener;

    private SharingFileAdapter.OnItemLongClickListener longClickListener;

    public SharingFileAdapter(Context context, VoipCallSession callSession) {
        super(context, new ArrayList<SharingFile>());
        activityRef = new WeakReference<VoipCallSession>(callSession);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (wm != null)
            wm.getDefaultDisplay().getMetrics(metrics);
        // Each cell is a quarter of the screen width, for example 1080 px gives 270. If the window
        // service is missing, widthPixels stays 0.
        thumbSize = metrics.widthPixels / 4;
    }

    @Override
    public void onBindViewHolder(SharingFileAdapter.SharingFileViewHolder holder, int position) {
        // The position after the last file is the add cell, which has no item to bind.
        if (position < items.size())
            holder.bind(getItem(position));
    }

    @Override
    public SharingFileAdapter.SharingFileViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = inflater.inflate(R.layout.item_file, parent, false);
        if (type == 1)
            return new AddFileViewHolder(view);
        return new SharingFileAdapter.SharingFileViewHolder(view);
    }

    public void updateFiles(ArrayList<SharingFile> newFiles) {
        VoipCallSession callSession = activityRef.get();
        if (callSession == null)
            return;

        // 当前正在共享的文件ID
        String lastId = callSession.getHostName();
        // The list counts as unchanged when the sizes match and every new file is already in
        // items. Only then does the highlight-only path run.
        if (!items.containsAll(newFiles) || items.size() != newFiles.size()) { // 文件列表更新才刷新
            selectedId = lastId;
            items.clear();
            items.addAll(newFiles);
            notifyDataSetChanged();
        } else if (!TextUtils.equals(lastId, selectedId)) {
            // 更新高亮
            ArrayList<Integer> indices = new ArrayList<>(2);

            for (int i = 0; i < items.size(); i++) {
                SharingFile item = items.get(i);
                if (TextUtils.equals(item.getDocId(), selectedId)) { // 取消上一个高亮
                    indices.add(i);
                } else if (TextUtils.equals(item.getDocId(), lastId)) { // 新的高亮
                    indices.add(i);
                }
            }

            // Has to hold the new id by the time the notified rows rebind, because bind compares
            // against it.
            selectedId = lastId;
            for (Integer index : indices) {
                notifyItemChanged(index);
            }
        }
    }

    public void setOnItemClickListener(SharingFileAdapter.OnItemClickListener l) {
        this.itemClickListener = l;
    }

    public void setOnItemLongClickListener(SharingFileAdapter.OnItemLongClickListener l) {
        this.longClickListener = l;
    }

    @Override
    public int getItemCount() {
        // With no files the add cell is hidden too, because the count drops to 0 rather than 1.
        if (items.size() > 0)
            return items.size() + 1;
        else
            return 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < items.size())
            return 0;
        else
            return 1;
    }

    public interface OnItemClickListener {
        void onItemClick();
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, SharingFile file);
    }

    protected class SharingFileViewHolder extends BaseViewHolder implements View.OnLongClickListener {
        protected ImageView thumbView;
        protected SharingFile file;
        protected View checkView;

        protected final FrameLayout.LayoutParams normalParams;
        protected final FrameLayout.LayoutParams shrunkParams;
        protected final FrameLayout.LayoutParams highlightParams;

        public SharingFileViewHolder(View itemView) {
            super(itemView);

            // With thumbSize 270 and 4 dp equal to 8 px, the three squares come out at 262, 254
            // and 246 px, each centred in the cell.
            int padding = DensityUtils.dpToPx(context, 4.0F);
            normalParams = new FrameLayout.LayoutParams(thumbSize - padding, thumbSize - padding, Gravity.CENTER);

            int doublePadding = padding * 2;
            highlightParams = new FrameLayout.LayoutParams(thumbSize - doublePadding, thumbSize - doublePadding, Gravity.CENTER);

            int triplePadding = padding * 3;
            shrunkParams = new FrameLayout.LayoutParams(thumbSize - triplePadding, thumbSize - triplePadding, Gravity.CENTER);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            checkView = itemView.findViewById(R.id.tv_shrunk);
            thumbView = (ImageView) itemView.findViewById(R.id.iv_file_thumb);

            // 初始化布局参数
            checkView.setLayoutParams(normalParams);
            thumbView.setLayoutParams(shrunkParams);
        }

        public void bind(SharingFile item) {
            file = item;
            // The highlighted file gets the visible check view and the smallest thumbnail square;
            // other files get the middle size.
            if (TextUtils.equals(item.getDocId(), selectedId)) {
                checkView.setVisibility(View.VISIBLE);
                thumbView.setLayoutParams(shrunkParams);
            } else {
                checkView.setVisibility(View.INVISIBLE);
                thumbView.setLayoutParams(highlightParams);
            }

            LogUtils.logInfo(tag, "refreshUI: " + item);
            ImageLoader.loadImage(getDrawableCompat(R.drawable.img_loading), item.getFileThumbnail(), thumbView);
        }

        @Override
        public void onClick(View v) {
            // Runs the base class's click handling before the file-specific part.
            super.onClick(v);
            VoipCallSession callSession = activityRef.get();
            // Clicking the file that is already highlighted does nothing here, and so does a click
            // once the session is gone.
            if (file != null && !TextUtils.equals(file.getDocId(), selectedId) && callSession != null) {
                callSession.getMemberInfo(file.getDocId(), null);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (longClickListener != null) {
                longClickListener.onItemLongClick(v, file);
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Never bound, so the icon, hidden check view and size set in the constructor stay as they
     * are, and file stays null. A long press on it therefore reports a null file.
     */
    protected class AddFileViewHolder extends SharingFileAdapter.SharingFileViewHolder {

        public AddFileViewHolder(View itemView) {
            super(itemView);
            // 使用加号图标代表添加文件
            thumbView.setImageResource(R.drawable.ic_action_add);
            checkView.setVisibility(View.INVISIBLE);
            thumbView.setLayoutParams(highlightParams);
        }

        @Override
        public void onClick(View v) {
            // Overrides without calling super, so the base handling and getMemberInfo never run
            // for the add cell; only the add listener is called, if set.
            if (itemClickListener != null)
                itemClickListener.onItemClick();
        }
    }
}

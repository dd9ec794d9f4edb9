/*
 * Keeps its own list of LocalFile entries and renders them as a file-browser list. Directories get
 * a folder icon and a forward arrow, with no checkbox and no size. Files get an extension-based
 * icon, a formatted size and a checkbox that mirrors their selected flag. Tapping a file's
 * checkbox or row flips that flag on the LocalFile itself, so getSelectedFiles and
 * getSelectedCount read the toggled state directly. addFiles and setFiles do not call
 * notifyDataSetChanged, so the caller has to after changing the list.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.logging.DateUtils;
import app.logging.FileUtils;
import app.logging.ViewUtils;

import com.pridarix.R;
import com.pridarix.model.LocalFile;
import com.pridarix.model.LocalFileBrowser;

import java.util.ArrayList;

public class LocalFileAdapter extends BaseAdapter {
    /**
     * Final, so setFiles clears and refills this same list instead of replacing it.
     */
    private final ArrayList<LocalFile> files = new ArrayList<>();
    private LayoutInflater inflater = null;
    private OnFileClickListener listener = null;

    public void addFiles(ArrayList<LocalFile> localFiles) {
        files.addAll(localFiles);
    }

    public void setFiles(ArrayList<LocalFile> localFiles) {
        files.clear();
        addFiles(localFiles);
    }

    /**
     * Builds a new list on each call, in adapter order; directories are left out even if their
     * selected flag is set.
     */
    public ArrayList<LocalFile> getSelectedFiles() {
        int total = files.size();
        ArrayList<LocalFile> selectedFiles = new ArrayList<LocalFile>();
        for (int i = 0; i < total; i++) {
            LocalFile file = files.get(i);
            if (!file.isDirectory() && file.isSelected())
                selectedFiles.add(file);
        }
        return selectedFiles;
    }

    public int getSelectedCount() {
        int total = files.size();
        int selected = 0;
        for (int i = 0; i < total; i++) {
            LocalFile file = files.get(i);
            if (!file.isDirectory() && file.isSelected())
                selected++;
        }
        return selected;
    }

    public void setListener(OnFileClickListener l) {
        listener = l;
    }

    public LocalFileAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow an item when setFiles changes the
        // list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_filebrowser, parent, false);

        // Both file and position are captured by the click listeners below, which is why they are
        // final.
        final LocalFile file = files.get(position);

        TextView titleView = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_title);
        ImageView fileIcon = (ImageView) ViewUtils.findViewCached(convertView, R.id.iv_icon);
        View forwardIcon = ViewUtils.findViewCached(convertView, R.id.iv_forward);
        final CheckBox checkView = (CheckBox) ViewUtils.findViewCached(convertView, R.id.cb_check);
        TextView dateTextView = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_date);
        TextView sizeTextView = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_size);

        titleView.setText(file.getName());
        dateTextView.setText(DateUtils.formatDateTime(file.lastModified()));
        if (file.isDirectory()) {
            fileIcon.setImageResource(R.drawable.ic_folder);
            forwardIcon.setVisibility(View.VISIBLE);
            checkView.setVisibility(View.GONE);
            sizeTextView.setText("");
        } else {
            fileIcon.setImageResource(LocalFileBrowser.getIconRes(file.getExtension()));
            forwardIcon.setVisibility(View.GONE);
            checkView.setVisibility(View.VISIBLE);
            sizeTextView.setText(FileUtils.getFormattedFileSize(file));
            // Set on every bind because a recycled row keeps the previous item's checkbox state.
            checkView.setChecked(file.isSelected());

            // A CheckBox toggles its own checked state when tapped, so this handler only flips the
            // model flag to match.
            checkView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean selected = file.isSelected();
                    file.setSelected(!selected);

                    if (listener != null)
                        listener.onFileClick(file, position);
                }
            });
        }

        // A tap on the row does not touch the checkbox, so this handler flips both the model flag
        // and the checkbox. For directories, the selection is left alone but the listener is still
        // called.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!file.isDirectory()) {
                    boolean selected = file.isSelected();
                    file.setSelected(!selected);

                    checkView.setChecked(!selected);
                }

                if (listener != null)
                    listener.onFileClick(file, position);
            }
        });
        return convertView;
    }

    public interface OnFileClickListener {
        void onFileClick(LocalFile file, int pos);
    }
}

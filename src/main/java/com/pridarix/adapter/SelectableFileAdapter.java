/*
 * Lists NetworkFileInfo items and, when built as selectable, lets the user pick files by position
 * through toggleSelection. Picks are kept in a map keyed by doc id, so they survive row recycling
 * and are read back through getSelectedFiles and getSelectedCount. Only files in state 1 can be
 * picked, and doc ids passed as ineligible to the constructor never can. getView draws the select
 * button to match these rules.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.util.ImageLoader;
import com.obvora.model.sharing.NetworkFileInfo;

import app.logging.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * 可选择文件适配器
 */

public class SelectableFileAdapter extends ListBaseAdapter<NetworkFileInfo> {

    private final boolean selectable;

    /**
     * Keyed by doc id, so one file is stored at most once however often it is toggled.
     */
    private final HashMap<String, NetworkFileInfo> selectedFiles;

    /**
     * Doc ids passed in as ineligible; a null array leaves this list empty.
     */
    private final ArrayList<String> ineligibleIds;

    public SelectableFileAdapter(Context context, boolean isSelectable, String[] ineligible) {
        super(context);

        selectedFiles = new HashMap<>();

        ineligibleIds = new ArrayList<>();

        selectable = isSelectable;

        if (ineligible != null) {
            Collections.addAll(ineligibleIds, ineligible);
        }
    }

    public ArrayList<NetworkFileInfo> getSelectedFiles() {
        // Returns a new list on each call, in the map's iteration order rather than the order of
        // the rows.
        return new ArrayList<>(selectedFiles.values());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_selectable_file, parent, false);

        View selectButton = ViewUtils.findViewCached(convertView, R.id.file_select_button);
        TextView nameView = ViewUtils.findViewCached(convertView, R.id.selectable_file_name_view);
        ImageView thumbView = ViewUtils.findViewCached(convertView, R.id.selectable_file_thumb_view);

        TextView timeView = ViewUtils.findViewCached(convertView, R.id.selectable_file_time_view);
        TextView sizeView = ViewUtils.findViewCached(convertView, R.id.selectable_file_size_view);

        final NetworkFileInfo info = items.get(position);

        timeView.setText(info.getUploadTimeString());

        nameView.setText(info.getName());

        Drawable placeholder = getDrawableCompat(R.drawable.file_image_type_icon);
        // The type icon serves as the placeholder while the thumbnail loads.
        ImageLoader.display(placeholder, info.getThumbUrl(), thumbView);

        String sizeText = "";  // 0-等待/1-完成/2-转换中/3-转换失败/4-转换超时/5-预处理中
        // Only state 1 sets this, so the button shows only for those files, and INVISIBLE keeps
        // its space on other rows. A state outside the switch shows empty text.
        boolean isEligible = false;
        switch (info.getState()) {
            case 0:
                sizeText = "等候转换";
                break;
            case 1:
                sizeText = info.getSizeString();
                isEligible = true;
                break;
            case 2:
                sizeText = "正在转换";
                break;
            case 3:
                sizeText = "转换失败";
                break;
            case 4:
                sizeText = "转换超时";
                break;
            case 5:
                sizeText = "预处理中";
                break;
            default:
                break;
        }

        sizeView.setText(sizeText);

        if (selectable) {
            if (isEligible) {
                selectButton.setVisibility(View.VISIBLE);
            } else {
                selectButton.setVisibility(View.INVISIBLE);
            }

            // A selected doc id always gets the selected icon; among unselected ones, ineligible
            // ids get the gray icon.
            if (selectedFiles.containsKey(info.getDocId())) {
                selectButton.setBackgroundResource(R.drawable.selected_icon);
            } else {

                if (ineligibleIds.contains(info.getDocId())) {
                    selectButton.setBackgroundResource(R.drawable.select_gray_icon);
                } else {
                    selectButton.setBackgroundResource(R.drawable.select_image_icon);
                }
            }

        } else {
            // In non-selectable mode the button takes no space at all.
            selectButton.setVisibility(View.GONE);
        }

        return convertView;
    }

    public void toggleSelection(int position) {
        NetworkFileInfo info = getItem(position);
        // Taps on a file not in state 1, or with an ineligible id, change nothing and trigger no
        // redraw.
        if (info.getState() != 1) {
            return;
        }

        if (ineligibleIds.contains(info.getDocId())) {
            return;
        }

        // Toggles the pick, so a second tap on the same file removes it; notifyDataSetChanged then
        // redraws the rows so the button icons follow.
        if (selectedFiles.containsKey(info.getDocId())) {
            selectedFiles.remove(info.getDocId());
        }
        else {
            selectedFiles.put(info.getDocId(), info);
        }

        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedFiles.size();
    }
}

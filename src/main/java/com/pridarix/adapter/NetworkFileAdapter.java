/*
 * Renders SelectableFile items as rows with name, thumbnail, upload time, a state text, a check
 * icon and a selected overlay. It uses the same state mapping as the demo list: state 1 shows the
 * size string and the check icon, while the other listed states show a fixed label and remove the
 * icon from the layout. The icon background comes from two flags: selected shows the overlay and
 * the checked drawable, otherwise isChecked picks between the selected and unselected drawables.
 * isEnabled limits item clicks to state-1 files that are not yet selected.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.logging.DateUtils;
import app.logging.ViewUtils;

import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.LocalFileBrowser;
import com.pridarix.model.SelectableFile;
import com.pridarix.util.ImageLoader;
import com.obvora.model.sharing.NetworkFileInfo;

public class NetworkFileAdapter extends ListBaseAdapter<SelectableFile> {
    public NetworkFileAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_network_tab, parent, false);

        SelectableFile selectableFile = items.get(position);

        NetworkFileInfo fileInfo = selectableFile.getFile();

        TextView titleView = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_name);
        titleView.setText(fileInfo.getName());

        ImageView thumbView = (ImageView) ViewUtils.findViewCached(convertView, R.id.iv_thumb);
        ImageLoader.loadImage(getDrawableCompat(R.drawable.img_loading), fileInfo.getThumbUrl(), thumbView);

        TextView timeView = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_time);
        timeView.setText(DateUtils.formatDateTime(fileInfo.getUploadTime() * 1000L));

        View checkView = ViewUtils.findViewCached(convertView, R.id.iv_checked);
        View selectView = ViewUtils.findViewCached(convertView, R.id.fl_selected);
        TextView stateView = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_state);

        int state = fileInfo.getState();

        // Any state not listed in the switch leaves an empty status and a hidden check icon.
        String textState = "";
        boolean lastState = false;
        switch (state) {
            case 0: {
                textState = "等候转换";
                lastState = false;
            }
            break;
            case 2: {
                textState = "正在转换";
                lastState = false;
            }
            break;
            case 4: {
                textState = "转换超时";
                lastState = false;
            }
            break;
            case 3: {
                textState = "转换失败";
                lastState = false;
            }
            break;
            case 1: {
                boolean isImage = LocalFileBrowser.isImageExtension(fileInfo.getExtension());
                textState = isImage ? fileInfo.getSizeString() : fileInfo.getSizeString();
                lastState = true;
            }
            break;
            case 5: {
                textState = "预处理中";
                lastState = false;
            }
            break;
        }

        stateView.setText(textState);
        // GONE collapses the icon's space, unlike the INVISIBLE button in the demo row.
        checkView.setVisibility(lastState ? View.VISIBLE : View.GONE);

        // Selected wins over checked: a selected file always shows the overlay and ignores
        // isChecked.
        if (selectableFile.isSelected()) {
            selectView.setVisibility(View.VISIBLE);
            checkView.setBackgroundResource(R.drawable.ic_item_checked);
        } else {
            selectView.setVisibility(View.GONE);
            if (selectableFile.isChecked()) {
                checkView.setBackgroundResource(R.drawable.ic_item_selected);
            } else {
                checkView.setBackgroundResource(R.drawable.ic_item_unselected);
            }
        }

        return convertView;
    }

    /**
     * ListView does not perform item clicks for positions that return false. Here that means every
     * file whose state is not 1, plus any already-selected file.
     */
    @Override
    public boolean isEnabled(int position) {
        SelectableFile selectableFile = items.get(position);
        NetworkFileInfo fileInfo = selectableFile.getFile();

        int state = fileInfo.getState();

        return (!selectableFile.isSelected() && (state == 1));
    }
}

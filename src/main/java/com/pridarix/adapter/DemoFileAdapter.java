/*
 * Binds each CheckableFile's network file info into a recycled list row, showing its name, a
 * thumbnail loaded through ImageLoader with a loading placeholder, its upload time and a status
 * text taken from the file's numeric state. The row's demonstrate button appears only when the
 * state is 1. Once the item is selected, the button is disabled and shows a different label.
 * Clicks on the button pass the row's CheckableFile to whatever listener was registered with
 * setOnDemoClickListener, and do nothing while none is set.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.logging.DateUtils;
import app.logging.ViewUtils;

import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.CheckableFile;
import com.pridarix.model.LocalFileBrowser;
import com.pridarix.util.ImageLoader;
import com.obvora.model.sharing.NetworkFileInfo;

public class DemoFileAdapter extends ListBaseAdapter<CheckableFile> {
    /**
     * Null until setOnDemoClickListener is called, and the click handler checks it at click time
     * rather than at bind time.
     */
    private OnDemoClickListener listener = null;

    public DemoFileAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_demo_tab, parent, false);

        final CheckableFile file = items.get(position);

        NetworkFileInfo fileInfo = file.getFile();

        TextView titleView = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_name);
        titleView.setText(fileInfo.getName());

        ImageView thumbView = (ImageView) ViewUtils.findViewCached(convertView, R.id.iv_thumb);
        ImageLoader.loadImage(getDrawableCompat(R.drawable.img_loading), fileInfo.getThumbUrl(), thumbView);

        TextView timeView = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_time);
        // The long literal makes the product a long, so a seconds value such as 1,700,000,000
        // becomes 1,700,000,000,000 milliseconds without int overflow.
        timeView.setText(DateUtils.formatDateTime(fileInfo.getUploadTime() * 1000L));

        Button button = (Button) ViewUtils.findViewCached(convertView, R.id.btn_demonstrate);
        TextView stateView = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_state);

        int state = fileInfo.getState();

        // These defaults apply to any state the switch does not list: the status text stays empty
        // and the button stays hidden.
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
            // State 1 is the only case that shows the file's size string instead of a fixed label,
            // and the only one that makes the button visible.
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
        if (file.isSelected()) {
            button.setEnabled(false);
            button.setText("已演示");
        } else {
            button.setEnabled(true);
            button.setText("演示");
        }
        // INVISIBLE rather than GONE keeps the button's space, so rows line up whether or not the
        // button shows.
        button.setVisibility(lastState ? View.VISIBLE : View.INVISIBLE);

        button.setEnabled(!file.isSelected());
        // The listener is set again on every bind because the row view is recycled, so each click
        // reports the file bound most recently rather than the one the view first showed.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onDemoClick(file);
            }
        });

        return convertView;
    }

    public void setOnDemoClickListener(OnDemoClickListener l) {
        listener = l;
    }

    public interface OnDemoClickListener {
        void onDemoClick(CheckableFile file);
    }
}

/*
 * Renders each TimeFee as a row showing its time text and its fee, with views looked up through
 * ViewUtils.findViewCached on the recycled row.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.logging.ViewUtils;

import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.TimeFee;

public class TextItemAdapter extends ListBaseAdapter<TimeFee> {
    public TextItemAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_text_time, parent, false);

        TimeFee timeFee = getItem(position);

        TextView timeView = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_fee_time);
        timeView.setText(timeFee.getTime());

        TextView feeView = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_fee);
        // String.valueOf always passes text to setText. If getFee returned an int, setText would
        // otherwise look it up as a string resource id.
        feeView.setText(String.valueOf(timeFee.getFee()));

        return convertView;
    }
}

/*
 * Binds each HelperMessage into a recycled customer_list_item row, filling the time, title and
 * summary text, loading a cover image by URL, and showing a top label for some items. Rows are
 * inflated once, and their child views are looked up through ViewUtils.findViewCached on every
 * call.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.logging.ViewUtils;
import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.HelperMessage;
import com.pridarix.util.ImageLoader;

import java.util.ArrayList;

public class CategoryListAdapter extends ListBaseAdapter<HelperMessage> {

    public CategoryListAdapter(Context context, ArrayList<HelperMessage> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list passes one, so inflation happens only for new
        // rows.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.customer_list_item, parent, false);
        }
        TextView timeText = (TextView) ViewUtils.findViewCached(convertView, R.id.meeting_item_list_date);
        ImageView imageView = (ImageView) ViewUtils.findViewCached(convertView, R.id.image);
        TextView titleText = (TextView) ViewUtils.findViewCached(convertView, R.id.customer_item_title);
        TextView messageText = (TextView) ViewUtils.findViewCached(convertView, R.id.meeting_item_list_summ);
        TextView rtimeText = (TextView) ViewUtils.findViewCached(convertView, R.id.meeting_item_list_toplabel);

        HelperMessage holder = getItem(position);

        timeText.setText(holder.timeText);
        titleText.setText(holder.title);
        messageText.setText(holder.summary);
        // The label is visible only when rtime is 0. Any other value, negative included, hides it.
        rtimeText.setVisibility(holder.rtime != 0 ? View.GONE : View.VISIBLE);

        ImageLoader.loadImage(holder.coverUrl, imageView, null);
        return convertView;
    }
}

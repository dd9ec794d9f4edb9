/*
 * Shows plan lines in a list, inflating item_plan_line only when no recycled row is passed in and
 * filling its title and content from the PlanItem at that position.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.logging.ViewUtils;

import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.PlanItem;

/**
 * One row per PlanItem, showing its title and content.
 */
public class PlanAdapter extends ListBaseAdapter<PlanItem> {
    public PlanAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_plan_line, parent, false);

        // Both texts are set on every call, so a recycled row shows only this item's title and
        // content.
        PlanItem item = getItem(position);
        ((TextView) ViewUtils.findViewCached(convertView, R.id.plan_item_title)).setText(item.getTitle());
        ((TextView) ViewUtils.findViewCached(convertView, R.id.plan_item_content)).setText(item.getContent());
        return convertView;
    }
}

/*
 * Draws frequent contacts as checkable rows under a single title shown only above the first row.
 * Each row shows the name, phone, avatar and a tick. Contacts whose phone hash is excluded get a
 * disabled tick and a check mark, and the base class disables those rows.
 */
package com.pridarix.adapter2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.logging.ViewUtils;

import com.pridarix.R;
import com.pridarix.model.contact.ContactSelectable;
import com.pridarix.model.contact.FrequentContact;
import com.pridarix.util.ImageLoader;

/**
 * Frequent contacts
 */
public class FrequentContactAdapter extends ExcludableContactAdapter<FrequentContact> {

    public FrequentContactAdapter(Context context, String[] excludedKeys) {
        super(context, excludedKeys);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.layout_checked_item, parent, false);
        }

        ImageView avatar = (ImageView) ViewUtils.findViewCached(view, R.id.contact_avatar);
        TextView nameText = (TextView) ViewUtils.findViewCached(view, R.id.contact_name_label);
        TextView electronicSn = (TextView) ViewUtils.findViewCached(view, R.id.contact_text);
        View select_img = ViewUtils.findViewCached(view, R.id.select_img);
        View header = ViewUtils.findViewCached(view, R.id.rl_title);
        View check_image = ViewUtils.findViewCached(view, R.id.check_mark);
        // Set on every bind, since a recycled view from row 0 may arrive at a later row.
        header.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

        ContactSelectable layout = items.get(position);
        String name = layout.getName();
        String phone = layout.getPhone();

        nameText.setText(name);
        electronicSn.setText(phone);

        // The exclusion check below overrides this tick, so excluded rows look disabled even when
        // selected.
        if (layout.isSelected()) {
            select_img.setBackgroundResource(R.drawable.bg_tick_selected);
        } else {
            select_img.setBackgroundResource(R.drawable.bg_tick_normal);
        }

        if (isExcluded(layout.getPhoneSha256())) {
            select_img.setBackgroundResource(R.drawable.bg_tick_disabled);
            check_image.setVisibility(View.VISIBLE);
        } else {
            check_image.setVisibility(View.INVISIBLE);
        }
        ImageLoader.load(layout.getAvatarUrl(), avatar);

        return view;
    }
}

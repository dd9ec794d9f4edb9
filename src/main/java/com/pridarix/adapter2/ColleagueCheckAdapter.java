/*
 * Draws selectable colleague rows with each department labelled on its first row, a tick for
 * selection, and a cloud icon for registered colleagues. Colleagues whose phone hash is excluded
 * show a disabled tick and a check mark, and the base class disables their rows. Unlike
 * ColleagueAdapter, the header test compares only with the row above, so it costs constant time
 * per row.
 */
package com.pridarix.adapter2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.logging.ViewUtils;

import com.pridarix.R;
import com.pridarix.model.contact.ContactColleague;
import com.pridarix.util.ImageLoader;

/**
 * Colleagues adapter which can be checked
 */
public class ColleagueCheckAdapter extends ExcludableContactAdapter<ContactColleague> {


    public ColleagueCheckAdapter(Context context, String[] excludedPhone) {
        super(context, excludedPhone);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.colleague_checkable_item, parent, false);
        }

        TextView letterText = (TextView) ViewUtils.findViewCached(view, R.id.title);
        ImageView avatarImage = (ImageView) ViewUtils.findViewCached(view, R.id.contact_avatar);
        TextView nameText = (TextView) ViewUtils.findViewCached(view, R.id.contact_name);
        TextView phoneText = (TextView) ViewUtils.findViewCached(view, R.id.contact_device_phone);
        View selectionImg = ViewUtils.findViewCached(view, R.id.select_checkbox);
        View checkImg = ViewUtils.findViewCached(view, R.id.check_image);
        View decoration = ViewUtils.findViewCached(view, R.id.decoration);
        View cloudIcon = ViewUtils.findViewCached(view, R.id.cloud_icon);

        ContactColleague contact = items.get(position);
        String name = contact.getName();
        String phone = contact.getPhone();
        nameText.setText(name);
        phoneText.setText(phone);

        // A department's header sits on its first row; members of one department are adjacent.
        // Both views are set because rows are recycled.
        if (position == 0 || !TextUtils.equals(items.get(position - 1).getDepartment(), contact.getDepartment())) {
            // Reached for row 0 and for any row whose department differs from the one above. For
            // example, Sales, Sales, Ops gives headers on rows 0 and 2.
            letterText.setVisibility(View.VISIBLE);
            decoration.setVisibility(View.GONE);
            letterText.setText(contact.getDepartment());
        } else {
            letterText.setVisibility(View.GONE);
            decoration.setVisibility(View.VISIBLE);
        }

        // The selection tick is set first and overridden below for excluded colleagues, so those
        // show the disabled tick whatever their selection.
        if (contact.isSelected()) {
            selectionImg.setBackgroundResource(R.drawable.bg_tick_selected);
        } else {
            selectionImg.setBackgroundResource(R.drawable.bg_tick_normal);
        }

        if (isExcluded(contact.getPhoneSha256())) {
            selectionImg.setBackgroundResource(R.drawable.bg_tick_disabled);
            checkImg.setVisibility(View.VISIBLE);
        } else {
            checkImg.setVisibility(View.INVISIBLE);
        }
        ImageLoader.load(contact.getAvatarUrl(), avatarImage);

        // INVISIBLE keeps the icon's space for unregistered colleagues.
        int visibility = View.VISIBLE;
        if (!contact.isRegistered()) {
            visibility = View.INVISIBLE;
        }
        cloudIcon.setVisibility(visibility);

        return view;
    }
}

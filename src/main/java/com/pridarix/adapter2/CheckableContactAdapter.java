/*
 * Draws selectable phone contact rows with letter section headers, a tick showing selection, and a
 * cloud icon for signed-up contacts. Contacts whose phone hash is in the excluded set get a
 * disabled tick and a visible check mark. The base class also disables those rows, so they cannot
 * be toggled.
 */
package com.pridarix.adapter2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.logging.ViewUtils;

import com.pridarix.R;
import com.pridarix.model.contact.CellphoneContact;
import com.pridarix.util.ImageLoader;

/**
 * Cellphone contact adapter which can be checked
 */
public class CheckableContactAdapter extends ExcludableContactAdapter<CellphoneContact> {

    public CheckableContactAdapter(Context context, String[] excludedPhone) {
        super(context, excludedPhone);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.contact_checkable_phone_item, parent, false);
        }

        TextView letterText = (TextView) ViewUtils.findViewCached(view, R.id.title);
        ImageView avatarImage = (ImageView) ViewUtils.findViewCached(view, R.id.contact_avatar);
        TextView nameText = (TextView) ViewUtils.findViewCached(view, R.id.contact_name);
        TextView phoneText = (TextView) ViewUtils.findViewCached(view, R.id.contact_device_phone);
        View cloudIcon = ViewUtils.findViewCached(view, R.id.cloud_icon);
        View selectImg = ViewUtils.findViewCached(view, R.id.select_checkbox);
        View checkImg = ViewUtils.findViewCached(view, R.id.check_image);
        View decoration = ViewUtils.findViewCached(view, R.id.decoration);

        CellphoneContact contact = items.get(position);
        String name = contact.getName();
        String phone = contact.getPhone();
        nameText.setText(name);
        phoneText.setText(phone);

        // The header goes on the first row whose uppercased head letter equals this row's letter;
        // every other row gets the divider.
        int letter = getSectionLetter(position);
        int head = positionOfLetter(letter);
        if (position == head) {
            letterText.setVisibility(View.VISIBLE);
            decoration.setVisibility(View.GONE);
            letterText.setText(contact.getFirstHeadLetter());
        } else {
            letterText.setVisibility(View.GONE);
            decoration.setVisibility(View.VISIBLE);
        }

        // The selected or normal tick is set first, and the exclusion check below then overrides
        // it, so an excluded contact shows the disabled tick even when it is selected.
        if (contact.isSelected()) {
            selectImg.setBackgroundResource(R.drawable.bg_tick_selected);
        } else {
            selectImg.setBackgroundResource(R.drawable.bg_tick_normal);
        }

        int visibility = View.VISIBLE;
        if (!contact.isSignedUp()) {
            visibility = View.INVISIBLE;
        }
        // INVISIBLE keeps the icon's space for contacts who have not signed up.
        cloudIcon.setVisibility(visibility);

        if (isExcluded(contact.getPhoneSha256())) {
            selectImg.setBackgroundResource(R.drawable.bg_tick_disabled);
            checkImg.setVisibility(View.VISIBLE);
        } else {
            // Set in both branches because a recycled view may still show another contact's check
            // mark.
            checkImg.setVisibility(View.INVISIBLE);
        }

        ImageLoader.load(contact.getAvatarUrl(), avatarImage);

        return view;
    }
}

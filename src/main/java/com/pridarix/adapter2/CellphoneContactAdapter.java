/*
 * Draws each phone contact row of the searchable contact list. A letter header sits above the
 * first contact of each head letter, and a divider above the others. Signed-up contacts get a
 * cloud icon, and the avatar is loaded from its URL.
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

public class CellphoneContactAdapter extends FilterableContactAdapter<CellphoneContact> {

    public CellphoneContactAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.contact_phone_item, parent, false);
        }

        TextView letterText = (TextView) ViewUtils.findViewCached(view, R.id.title);
        ImageView avatarImage = (ImageView) ViewUtils.findViewCached(view, R.id.contact_avatar);
        TextView nameText = (TextView) ViewUtils.findViewCached(view, R.id.contact_name);
        TextView phoneText = (TextView) ViewUtils.findViewCached(view, R.id.contact_device_phone);
        View cloudIcon = ViewUtils.findViewCached(view, R.id.cloud_icon);
        View decoration = ViewUtils.findViewCached(view, R.id.decoration);

        CellphoneContact contact = items.get(position);
        String name = contact.getName();
        String phone = contact.getPhone();
        nameText.setText(name);
        phoneText.setText(phone);

        // Example: with head letters A, A, B, the B row at position 2 is the first match for B, so
        // it shows the header; position 1 finds A at 0 and shows the divider.
        int letter = getSectionLetter(position);
        int head = positionOfLetter(letter);
        // Both views are set in each branch because convertView may still carry another row's
        // state.
        if (position == head) {
            letterText.setVisibility(View.VISIBLE);
            decoration.setVisibility(View.GONE);
            letterText.setText(contact.getFirstHeadLetter());
        } else {
            letterText.setVisibility(View.GONE);
            decoration.setVisibility(View.VISIBLE);
        }
        // INVISIBLE rather than GONE keeps the icon's space, so the rows stay aligned.
        int visibility = View.VISIBLE;
        if (!contact.isSignedUp()) {
            visibility = View.INVISIBLE;
        }
        cloudIcon.setVisibility(visibility);

        ImageLoader.load(contact.getAvatarUrl(), avatarImage);

        return view;
    }
}

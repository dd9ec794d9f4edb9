/*
 * Binds each row of a contact selection list: it fills the avatar, name and phone from the item at
 * the given position. It shows the check mark only when isExcluded accepts the contact's phone
 * hash.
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
import com.pridarix.util.ImageLoader;

public class ContactAdapter extends ExcludableContactAdapter<ContactSelectable> {

    public ContactAdapter(Context context, String[] child) {
        super(context, child);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Rows are recycled, so a layout is inflated only for a fresh view; attachToRoot is false
        // because the list adds the row itself.
        if (view == null) {
            view = inflater.inflate(R.layout.item_contact_select, viewGroup, false);
        }

        ImageView iconView = (ImageView) ViewUtils.findViewCached(view, R.id.iv_avatar);
        TextView nameView = (TextView) ViewUtils.findViewCached(view, R.id.tv_name);
        TextView phoneView = (TextView) ViewUtils.findViewCached(view, R.id.tv_phone);
        View checkView = ViewUtils.findViewCached(view, R.id.v_checked);

        ContactSelectable contact = items.get(position);
        String name = contact.getName();
        String phone = contact.getPhone();

        nameView.setText(name);
        phoneView.setText(phone);
        ImageLoader.load(contact.getAvatarUrl(), iconView);

        // 如果当前项被标记为排除项，则设置选中状态为可见
        if (isExcluded(contact.getPhoneSha256())) {
            checkView.setVisibility(View.VISIBLE);
        } else {
            // The else branch must stay, because a recycled row may still show the mark from its
            // previous contact. INVISIBLE keeps the mark's space, so the row layout does not
            // shift.
            checkView.setVisibility(View.INVISIBLE);
        }

        return view;
    }
}

/*
 * Draws custom member rows whose ticks appear only in selection mode, and offers bulk selection
 * and queries over the items shown. Selection state lives on each member object, and none of the
 * setters here redraw, so callers call notifyDataSetChanged afterwards to update the visible
 * ticks. Excluded members count as checked for isAllChecked but are left out of getCheckedMembers.
 */
package com.pridarix.adapter2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.logging.ViewUtils;

import com.pridarix.R;
import com.pridarix.model.contact.ContactCustomMember;
import com.pridarix.util.ImageLoader;

import java.util.ArrayList;

public class ContactCheckAdapter extends ExcludableContactAdapter<ContactCustomMember> {

    /**
     * When false, getView hides the tick column entirely; changing it takes effect only after a
     * redraw.
     */
    private boolean selectionMode = false;

    public ContactCheckAdapter(Context context) {
        super(context, new String[0]);
    }

    public ContactCheckAdapter(Context context, String[] excludedKeys) {
        super(context, excludedKeys);
    }

    /**
     * The position indexes items, the list now shown, which may be filtered. The flag is stored on
     * the member object itself, and searches copy references, so the mark stays with that member
     * across later searches.
     */
    public void setChecked(int position, boolean checked) {
        ContactCustomMember layout = items.get(position);
        layout.setSelected(checked);
    }

    public void setSelectionMode(boolean mode) {
        this.selectionMode = mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.room_custom_favorite_member_item_layout, parent, false);
        }

        ImageView avatar = (ImageView) ViewUtils.findViewCached(view, R.id.contact_avatar);
        TextView nameText = (TextView) ViewUtils.findViewCached(view, R.id.contact_name);
        TextView phoneText = (TextView) ViewUtils.findViewCached(view, R.id.contact_device_phone);
        View rlSelect = ViewUtils.findViewCached(view, R.id.select_checkbox);
        View selectCheckBox = ViewUtils.findViewCached(view, R.id.check_image);

        ContactCustomMember layout = items.get(position);
        String name = layout.getName();
        String phone = layout.getPhone();

        nameText.setText(name);
        phoneText.setText(phone);
        ImageLoader.load(layout.getAvatarUrl(), avatar);

        if (selectionMode) {
            if (layout.isSelected()) {
                rlSelect.setBackgroundResource(R.drawable.bg_tick_selected);
            } else {
                rlSelect.setBackgroundResource(R.drawable.bg_tick_normal);
            }

            // Excluded members override the tick with the disabled look and show the check mark.
            if (isExcluded(layout.getPhoneSha256())) {
                rlSelect.setBackgroundResource(R.drawable.bg_tick_disabled);
                selectCheckBox.setVisibility(View.VISIBLE);
            } else {
                selectCheckBox.setVisibility(View.INVISIBLE);
            }
            rlSelect.setVisibility(View.VISIBLE);

        } else {
            // Outside selection mode the tick column is GONE and takes up no space.
            rlSelect.setVisibility(View.GONE);
            selectCheckBox.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * Marks every item now shown, excluded ones included; with a search active, only the matches
     * change.
     */
    public void selectAll() {
        for (int position = 0; position < items.size(); position++) {
            items.get(position).setSelected(true);
        }
    }

    public void deselectAll() {
        for (int position = 0; position < items.size(); position++) {
            items.get(position).setSelected(false);
        }
    }

    /**
     * Walks the shown list and keeps the selected members that are not excluded; the capacity is
     * the shown count, the most it can hold.
     */
    public ArrayList<ContactCustomMember> getCheckedMembers() {
        ArrayList<ContactCustomMember> checkedMembers = new ArrayList<>(getCount());
        for (int position = 0; position < items.size(); position++) {
            ContactCustomMember user = items.get(position);
            if (user.isSelected() && !isExcluded(user.getPhoneSha256())) {
                checkedMembers.add(user);
            }
        }
        return checkedMembers;
    }

    /**
     * True when each shown member is selected or excluded, and also true for an empty list.
     * Example: selected, excluded, unselected returns false at the third member.
     */
    public boolean isAllChecked() {
        boolean checked = true;
        for (int position = 0; position < items.size(); position++) {
            ContactCustomMember user = items.get(position);
            // The non-short-circuit & evaluates both sides, but the early return below means each
            // step in effect tests only the current member.
            checked = checked & (user.isSelected() || isExcluded(user.getPhoneSha256()));
            if (!checked) {
                return false;
            }
        }
        return checked;
    }

}

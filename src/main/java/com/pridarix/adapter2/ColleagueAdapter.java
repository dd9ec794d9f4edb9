/*
 * Draws colleague rows grouped by department, with the department name as a header on the group's
 * first row and a divider on the rest. The header goes on the first matching row counted from the
 * top, so a department whose rows are split up gets one header only, above its earliest row.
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

public class ColleagueAdapter extends FilterableContactAdapter<ContactColleague> {

    public ColleagueAdapter(Context context) {
        super(context);
    }

    /**
     * Scans from the top and returns the first position whose department equals the given name, or
     * -1. TextUtils.equals treats two nulls as equal, so rows with a null department share one
     * header. The scan is linear and runs for every row drawn.
     */
    private int positionFinder(String departmentName) {
        for (int pos = 0; pos < getCount(); pos++) {
            ContactColleague contact = items.get(pos);
            String name = contact.getDepartment();
            if (TextUtils.equals(name, departmentName)) {
                return pos;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.contact_list_view_item, parent, false);
        }

        TextView letterText = (TextView) ViewUtils.findViewCached(view, R.id.title);
        ImageView avatarImage = (ImageView) ViewUtils.findViewCached(view, R.id.contact_avatar);
        TextView nameText = (TextView) ViewUtils.findViewCached(view, R.id.contact_name);
        TextView phoneText = (TextView) ViewUtils.findViewCached(view, R.id.contact_device_phone);
        View decoration = ViewUtils.findViewCached(view, R.id.decoration);
        View cloudIcon = ViewUtils.findViewCached(view, R.id.cloud_icon);

        ContactColleague contact = items.get(position);
        String name = contact.getName();
        String phone = contact.getPhone();
        nameText.setText(name);
        phoneText.setText(phone);

        String departmentName = contact.getDepartment();
        // Example: departments Sales, Sales, Ops give header positions 0, 0, 2, so rows 0 and 2
        // show headers and row 1 shows the divider.
        int header = positionFinder(departmentName);
        if (position == header) {
            letterText.setVisibility(View.VISIBLE);
            decoration.setVisibility(View.GONE);
            letterText.setText(departmentName);
        } else {
            letterText.setVisibility(View.GONE);
            decoration.setVisibility(View.VISIBLE);
        }

        ImageLoader.load(contact.getAvatarUrl(), avatarImage);

        // Unregistered colleagues keep the icon's space, but the icon is hidden.
        int visibility = View.VISIBLE;
        if (!contact.isRegistered()) {
            visibility = View.INVISIBLE;
        }
        cloudIcon.setVisibility(visibility);

        return view;
    }
}

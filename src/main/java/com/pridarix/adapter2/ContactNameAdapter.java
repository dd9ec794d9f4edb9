/*
 * Shows each id-and-name entry as a single text row, reusing recycled views and finding the label
 * through the cached view lookup.
 */
package com.pridarix.adapter2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.logging.ViewUtils;

import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.contact.IdName;

public class ContactNameAdapter extends ListBaseAdapter<IdName> {

    public ContactNameAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.conference_name_item, parent, false);
        }

        // Only the name is displayed; the entry's id is not read here.
        TextView nameText = (TextView) ViewUtils.findViewCached(view, R.id.item_name);

        IdName contact = items.get(position);
        String name = contact.getName();
        nameText.setText(name);
        return view;
    }
}

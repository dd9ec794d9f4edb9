/*
 * Shows chosen members with a delete button on each row, and reports each removal and each new
 * count to one listener. Every redraw goes through the overridden notifyDataSetChanged and so
 * reports getCount, including those the base class triggers on add, clear or search. No keys are
 * excluded, so every row stays enabled.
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

/**
 * Adapter that could delete item
 */
public class ContactRemovableAdapter extends ExcludableContactAdapter<ContactSelectable> {

    private ContactRemoveListener listener;

    public ContactRemovableAdapter(Context context) {
        super(context, new String[0]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.room_custom_member_item_layout, parent, false);
        }

        ImageView avatar = (ImageView) ViewUtils.findViewCached(view, R.id.contact_avatar);
        TextView nameText = (TextView) ViewUtils.findViewCached(view, R.id.contact_name);
        TextView phoneText = (TextView) ViewUtils.findViewCached(view, R.id.contact_device_phone);
        View rlDelete = ViewUtils.findViewCached(view, R.id.rl_delete);

        final ContactSelectable contact = items.get(position);
        String name = contact.getName();
        String phone = contact.getPhone();
        nameText.setText(name);
        phoneText.setText(phone);
        ImageLoader.load(contact.getAvatarUrl(), avatar);

        // A new listener is set on every bind, so a recycled delete button acts on this row's
        // contact, which is captured as final.
        rlDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes by equality from items, the list getCount reads, and from the filter's
                // full-list snapshot, so a later search does not bring it back; then reports the
                // phone and redraws.
                items.remove(contact);
                synchronized (lock) {
                    if (filteredItems != null) {
                        filteredItems.remove(contact);
                    }
                }
                // The phone is reported before the redraw, so onRemoved runs before
                // onCountChanged.
                if (listener!= null) {
                    listener.onRemoved(contact.getPhone());
                }
                notifyDataSetChanged();
            }
        });

        return view;
    }

    /**
     * Reports getCount, the size of the shown list, after each redraw; with a search active, that
     * is the number of matches.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (listener != null) {
            listener.onCountChanged(getCount());
        }
    }

    public interface ContactRemoveListener {
        public void onCountChanged(int count);
        public void onRemoved(String phone);
    }

    /**
     * Passing null stops both callbacks.
     */
    public void setRemoveListener(ContactRemoveListener l) {
        listener = l;
    }
}

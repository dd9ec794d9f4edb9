/*
 * RecyclerView adapter over the caller's list of selectable contacts, showing a name and a round
 * avatar for each item. Each holder remembers the position it was last bound to. When its
 * container is tapped, it reports that position to the adapter's click listener.
 */
package com.pridarix.adapter2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridarix.R;
import com.pridarix.adapter.base.RecyclerListAdapter;
import com.pridarix.model.contact.ContactSelectable;
import com.pridarix.util.ImageLoader;

import java.util.ArrayList;

public class SelectableRecyclerAdapter extends RecyclerListAdapter<SelectableRecyclerAdapter.ContactViewHolder, ContactSelectable> {

    /**
     * Must be set before any item is tapped, since onClick calls it without a null check. It is
     * read at click time, so a listener set after binding still applies.
     */
    private OnItemClickListener listener;

    /**
     * An inner class, not a static one, so it can reach the adapter's listener field.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Updated on every bind; holders are reused, so it holds the row the holder currently
         * shows.
         */
        public int position;
        public ImageView avatar;
        public TextView nameText;
        public View container;

        public ContactViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.container);
            container.setOnClickListener(this);
            avatar = (ImageView) view.findViewById(R.id.contact_avatar_round);
            nameText = (TextView) view.findViewById(R.id.contact_name);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(position);
        }
    }

    public SelectableRecyclerAdapter(Context context, ArrayList<ContactSelectable> list) {
        super(context, list);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        ContactSelectable layout = items.get(position);
        String name = layout.getName();
        layout.getPhone();

        // Stored so the click handler can report which item was tapped.
        holder.position = position;
        holder.nameText.setText(name);
        ImageLoader.load(layout.getAvatarUrl(), holder.avatar);
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is only one row type, so viewType is ignored.
        View item = inflater.inflate(R.layout.select_member_item_layout, parent, false);
        ContactViewHolder holder = new ContactViewHolder(item);
        return holder;
    }

    public interface OnItemClickListener {
        public void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        listener = l;
    }
}

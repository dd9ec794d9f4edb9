/*
 * Lists ContactAddTask entries, each with a name and an avatar, and reports taps to an
 * OnContactSelectListener. Each row stores its position when it is bound. A tap passes that stored
 * index to the listener, not the item itself.
 */
package com.pridarix.adapter.contact;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.adapter.base.BaseRecyclerViewAdapter;
import com.pridarix.core.contact.ContactAddTask;
import com.pridarix.util.ImageLoader;

import java.util.ArrayList;

public class ContactsSelectableAdapter extends BaseRecyclerViewAdapter {

    private OnContactSelectListener listener;

    public ContactsSelectableAdapter(Context context,ArrayList list){
        // The list has a raw type, and bind casts each element to ContactAddTask, so the list must
        // hold only ContactAddTask objects.
        super(context,list);
    }

    public ContactViewHolder createContactViewHolder(ViewGroup parent, int viewType){
        View v = inflater.inflate(R.layout.item_contacts_selectable_rcy_layout, parent, false);
        return new ContactViewHolder(v);
    }
    public void bindContactViewHolder(ContactViewHolder holder, int position) {
        ContactAddTask info = (ContactAddTask) items.get(position);
        String name = info.getName();
        // refresh() runs on every bind, after the name has been read and before the avatar URL is
        // read.
        info.refresh();
        // Saved for onClick, so a recycled holder reports the position from its latest bind.
        holder.position = position;
        holder.nameView.setText(name);
        ImageLoader.display(info.getAvatarUrl(),holder.avatarView);

    }

    public void setListener(OnContactSelectListener listener){
        this.listener = listener;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindContactViewHolder((ContactViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createContactViewHolder(parent, viewType);
    }

    public interface OnContactSelectListener {
        void onContactSelected(int position);
    }

    class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView avatarView;
        public TextView nameView;
        public View rootView;
        public int position;

        public ContactViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.item_root_view);
            rootView.setOnClickListener(this);
            avatarView = (ImageView)itemView.findViewById(R.id.item_avatar);
            nameView = (TextView)itemView.findViewById(R.id.item_name);
        }

        @Override
        public void onClick(View v) {
            // The listener is called unconditionally, so setListener must be called before any row
            // can be tapped.
            listener.onContactSelected(position);
        }
    }
}

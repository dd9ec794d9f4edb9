/*
 * Shows conference members as a RecyclerView list, one row per Attendee in items, with nickname
 * and avatar. A row tap passes the Attendee last bound to that row to the OnMemberClickListener,
 * if one is set. getMemberIds collects the user ids of the current items.
 */
package com.pridarix.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.adapter.base.BaseDetailRecyclerAdapter;
import com.pridarix.adapter.base.BaseRecycleViewHolder;
import com.pridarix.util.ImageLoader;
import com.obvora.model.Attendee;

import java.util.ArrayList;

public class ConferenceDetailMemberRecycleViewAdapter extends BaseDetailRecyclerAdapter {

    public ConferenceDetailMemberRecycleViewAdapter(Context context) {
        super(context);
    }

    public BaseRecycleViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_rcv_sample_member, parent, false);

        return new ItemViewHolder(view);
    }

    /**
     * Walks items in order, skips null entries, and adds each remaining getUserId. Duplicates or
     * null ids are kept as given.
     */
    public ArrayList<String> getMemberIds() {
        ArrayList<String> ids = new ArrayList<>();

        for(Object object:items) {

            Attendee member = (Attendee)object;
            if(null == member)
                continue;

            ids.add(member.getUserId());
        }

        return ids;
    }

    public interface OnMemberClickListener {
        void onMemberClick(Attendee member);
    }

    /**
     * Read when a row is clicked, not when the row is built, so setting or replacing it later also
     * affects rows already on screen.
     */
    private OnMemberClickListener memberClickListener;

    public void setOnMemberClickListener(OnMemberClickListener listener) {
        memberClickListener = listener;
    }


    protected class ItemViewHolder extends BaseRecycleViewHolder {
        public ImageView avatarView;
        public TextView nameView;

        public TextView scheduleStateView;

        public Attendee member;

        public ItemViewHolder(View view) {
            super(view);

            avatarView = (ImageView) view.findViewById(R.id.avatarImageView);
            nameView = (TextView) view.findViewById(R.id.nameTextView);
            scheduleStateView = (TextView) view.findViewById(R.id.schedstate_txtview);

            view.setOnClickListener(this);
        }

        /**
         * Stores the member for onClick and always hides the schedule state view, so recycled rows
         * never show it.
         */
        public void bind(Attendee mbr) {
            member = mbr;
            nameView.setText(mbr.getNickName());
            ImageLoader.displayImage(mbr.getAvatarUrl(), avatarView);
            scheduleStateView.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            if(memberClickListener != null) {
                memberClickListener.onMemberClick(member);
            }
        }
    }


    /**
     * Casts the item to Attendee and the holder to ItemViewHolder. This holds because createHolder
     * builds only ItemViewHolder rows.
     */
    public void bindHolder(BaseRecycleViewHolder holder, int position) {
        Attendee member = (Attendee)items.get(position);
        ((ItemViewHolder)holder).bind(member);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseRecycleViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}

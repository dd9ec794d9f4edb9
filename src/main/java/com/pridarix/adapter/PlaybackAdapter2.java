/*
 * Extends PlaybackAdapter for a single conference. Once the base list holds 20 or more entries, it
 * appends one extra tile that opens the full playback list for conferenceId. getItemCount adds the
 * tile, getItemViewType marks the last position as type 1, and createItemViewHolder builds a
 * MoreViewHolder for that type while other types use the base holder.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pridarix.R;
import com.pridarix.adapter.base.BaseViewHolder;
import com.pridarix.ui.conference.room.ConferencePlaybackListActivity;

public class PlaybackAdapter2 extends PlaybackAdapter {

    private final String conferenceId;

    public PlaybackAdapter2(Context context, String conferenceId) {
        super(context);
        this.conferenceId = conferenceId;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
    }

    @Override
    public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder;
        if (viewType == 0) {
            holder = super.createItemViewHolder(parent, viewType);
        } else {
            View v = inflater.inflate(R.layout.group_more_layout, parent, false);
            holder = new MoreViewHolder(v);
        }
        return holder;
    }

    // Adds a trailing "more" item once the list holds 20 or more entries
    @Override
    public int getItemCount() {
        int count = super.getItemCount();
        if (count >= 20) count++;
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // With 25 entries the count is 26, so position 25 is type 1. With 19 entries every
        // position is type 0.
        if (super.getItemCount() >= 20)
            return getItemCount() - 1 == position ? 1 : 0;
        return 0;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Routing through createItemViewHolder lets the view type choose between the base holder
        // and the more tile.
        return createItemViewHolder(parent, viewType);
    }

    private class MoreViewHolder extends BaseViewHolder {

        public MoreViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            ConferencePlaybackListActivity.start3(context, conferenceId);
        }
    }
}

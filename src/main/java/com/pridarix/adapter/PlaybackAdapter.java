/*
 * Shows OpusEntity items as cards in a RecyclerView, each inflated from one layout and filled by
 * PlaybackViewHolder. onBindViewHolder passes the item's subject, cover URL, open time and
 * duration text to the holder, which also remembers the position. Tapping a card looks up the item
 * at that position and starts ConfRoomPlaybackActivity with its id.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.adapter.base.BaseViewHolder;
import com.pridarix.adapter.base.ReplaceableRecyclerAdapter;
import com.pridarix.model.OpusEntity;
import com.pridarix.ui.conference.room.ConfRoomPlaybackActivity;
import com.pridarix.util.ImageLoader;

/**
 * 会议回顾
 */

public class PlaybackAdapter extends ReplaceableRecyclerAdapter<OpusEntity> {

    private final int itemWidth;

    public PlaybackAdapter(Context context) {
        super(context);

        itemWidth = -1;
    }

    public void bindItem(BaseViewHolder holder, int position) {
        // Holders of any other type are left unbound.
        if (holder instanceof PlaybackViewHolder) {
            OpusEntity entity = getItem(position);
            ((PlaybackViewHolder) holder).bind(position, entity.subject,
                    entity.coverUrl, entity.openTime, entity.durationText);
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_playback, parent, false);
        // With a positive itemWidth the card takes that width and 1.2 times it as height, rounded,
        // so 300 gives 360; otherwise the layout's own size stands.
        if (itemWidth > 0) {
            view.getLayoutParams().width = itemWidth;
            view.getLayoutParams().height = (int) Math.round(itemWidth * 1.2);
        }
        return new PlaybackViewHolder(view);
    }

    private class PlaybackViewHolder extends BaseViewHolder {

        private ImageView coverView;

        private TextView titleView, dateView, durationView;

        /**
         * Set on each bind so that onClick can fetch the entity this card shows.
         */
        private int position;

        public PlaybackViewHolder(View itemView) {
            super(itemView);

            coverView = itemView.findViewById(R.id.playback_cover_view);
            titleView = itemView.findViewById(R.id.conf_subject_view);
            dateView = itemView.findViewById(R.id.playback_date_view);
            durationView = itemView.findViewById(R.id.duration_text_view);

            itemView.setOnClickListener(this);
        }

        private Drawable getPlaceholder() {
            Drawable drawable;
            // From Lollipop on, the themed getDrawable overload is used; older versions only have
            // the overload without a theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable =  context.getResources().getDrawable(R.drawable.conf_room_default_icon, context.getTheme());
            } else {
                drawable = context.getResources().getDrawable(R.drawable.conf_room_default_icon);
            }

            return drawable;
        }

        public void bind(int position, String title, String url, String time, String duration) {
            this.position = position;

            // The placeholder is fetched anew on every bind and shown while the cover loads.
            ImageLoader.display(url, coverView, getPlaceholder());

            dateView.setText(time);
            titleView.setText(title);
            durationView.setText(duration);
        }

        @Override
        public void onClick(View v) {
            // Reads the item by the position saved at bind time, not by a position asked for at
            // click time.
            OpusEntity entity = getItem(position);
            ConfRoomPlaybackActivity.start(context, entity.id);
        }

    }

}

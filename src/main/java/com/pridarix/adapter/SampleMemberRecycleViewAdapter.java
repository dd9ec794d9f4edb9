/*
 * Shows a preview grid of conference members, capped at eight cells. When there are more than
 * eight members, the eighth cell becomes a "more" tile that calls the registered
 * OnMoreClickListener. Every other cell shows a member's name and avatar and opens that member's
 * detail screen when tapped. getItemCount sets the cap, bindItemViewHolder chooses per position
 * between the tile and a member, and ItemViewHolder turns the bound member into a PersonDetail on
 * click.
 */
package com.pridarix.adapter;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.adapter.base.BaseRecycleViewHolder;
import com.pridarix.adapter.base.BaseRecyclerViewAdapter;
import com.pridarix.ui.CommonPersonDetailActivity;
import com.pridarix.util.ImageLoader;
import com.obvora.model.ConferenceMember;
import com.obvora.model.PersonDetail;

public class SampleMemberRecycleViewAdapter extends BaseRecyclerViewAdapter {
    /**
     * Optional; tapping the more tile does nothing while this is null.
     */
    private OnMoreClickListener moreClickListener;

    public void setOnMoreClickListener(OnMoreClickListener listener) {
        this.moreClickListener = listener;
    }

    protected SampleMemberRecycleViewAdapter() {
        super(null, null);
    }

    public ItemViewHolder createItemViewHolder(ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.item_rcv_sample_member, viewGroup, false);
        return new ItemViewHolder(view);
    }

    public void bindItemViewHolder(ItemViewHolder holder, int position) {
        int size = items.size();
        // Position 7 is the last visible cell. Example: with 12 members the grid shows members 0
        // to 6 plus the tile; with exactly 8 members, size > 8 fails and all 8 members are shown.
        if (position == 7 && size > 8) {
            holder.nameTextView.setText("更多");
            holder.avatarImageView.setImageResource(R.drawable.ic_circle_more_detail);
            // A fresh listener replaces the holder's own, and the member branch sets the holder
            // back as listener, so a recycled holder clicks according to the content it is
            // currently showing.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (moreClickListener != null) {
                        moreClickListener.onMoreClick();
                    }
                }
            });
        }
        else {
            ConferenceMember person = (ConferenceMember) items.get(position);

            holder.person = person;
            holder.nameTextView.setText(person.getName());
            holder.itemView.setOnClickListener(holder);
            ImageLoader.display(person.getAvatarUrl(), holder.avatarImageView);
        }
    }

    @Override
    public int getItemCount() {
        int count = super.getItemCount();
        // Caps the count reported by the base adapter at 8; bindItemViewHolder still reads the
        // full size of items to decide whether to show the tile.
        return count <= 8 ? count : 8;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((ItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemViewHolder(viewGroup, viewType);
    }

    protected class ItemViewHolder extends BaseRecycleViewHolder {
        public View itemView;
        public ImageView avatarImageView;
        public TextView nameTextView;
        public ConferenceMember person;


        public ItemViewHolder(View view) {
            super(view);

            itemView = view;
            avatarImageView = (ImageView) view.findViewById(R.id.avatarImageView);
            nameTextView = (TextView) view.findViewById(R.id.nameTextView);
        }


        @Override
        public void onClick(View v) {
            // Uses the member stored by the last member bind; the more branch never sets person
            // and installs its own click listener instead.
            PersonDetail detail = new PersonDetail(person.getId(), person.getName(), person.getAvatarUrl(),
                    person.getDepartment(), person.getTitle(), person.getEmail());
            CommonPersonDetailActivity.start(context, detail);
        }
    }

    public interface OnMoreClickListener {
        void onMoreClick();
    }
}

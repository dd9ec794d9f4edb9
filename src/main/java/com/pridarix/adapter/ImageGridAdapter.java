/*
 * Shows contact profiles in a grid of four per row, followed by an add tile and an expand/collapse
 * tile, and sizes the host RecyclerView to fit the rows. getItemCount adds the extra tiles.
 * onBindViewHolder picks each tile's look from its position and records it in the holder's
 * itemType, and the holder's click handler uses that type to call the AddListener or toggle
 * expanded. The expanded flag is shared by all tiles: it switches the toggle icon and shows delete
 * buttons on contacts. Deletions and setItems go through updateHeight.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.logging.DensityUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.pridarix.R;
import com.pridarix.adapter.base.BaseViewHolder;
import com.pridarix.adapter.base.RecyclerListAdapter;
import com.pridarix.model.ContactProfile;
import com.pridarix.util.ImageLoader;
import com.obvora.model.DialinRequest;
import com.obvora.model.ItemArray;

import java.util.ArrayList;

public class ImageGridAdapter extends RecyclerListAdapter<ImageGridAdapter.ImageHolder, ContactProfile> {

    /**
     * Kept so updateHeight can set the grid's height directly.
     */
    private RecyclerView recyclerView;
    private boolean expanded = false;
    private AddListener listener;

    public ImageGridAdapter(Context context, RecyclerView recyclerView) {
        super(context, new ArrayList<ContactProfile>());
        this.recyclerView = recyclerView;
    }

    /**
     * Ignores null and neither refreshes nor resizes, so updateHeight is needed afterwards to show
     * the new tile.
     */
    public void addItem(ContactProfile profile) {
        if (profile == null)
            return;
        items.add(profile);
    }

    @Override
    public ContactProfile getItem(int position) {
        return items.get(position);
    }

    /**
     * Collects phone numbers, not names, and skips null entries.
     */
    public ArrayList<String> getNames() {
        ArrayList<String> names = new ArrayList<>();
        for (ContactProfile item : items) {
            if (item != null)
                names.add(item.getPhone());
        }
        return names;
    }

    public void updateHeight() {
        int count = getItemCount();
        // Rows are the ceiling of count/4, counting the extra tiles. For example, 5 contacts give
        // 7 tiles and 2 rows, so the height is twice 76dp converted to pixels.
        int rows = count / 4 + (count % 4 == 0 ? 0 : 1);
        // A count of 1 means the list is empty and only the add tile is shown, so the grid
        // collapses.
        if (count == 1)
            expanded = false;
        super.notifyDataSetChanged();
        //设置LayoutParams
        recyclerView.getLayoutParams().height = DensityUtils.dpToPx(76.0F, context) * rows;
    }

    @Override
    public void onBindViewHolder(final ImageHolder holder, final int position) {
        holder.deleteButton.setVisibility(View.INVISIBLE);
        if (super.getItemCount() == 0) {
            holder.image.setBorderWidth(0f);
            holder.label.setText("");
            holder.image.setImageResource(R.drawable.ic_add_participant);
            holder.itemType = 1;
        } else if (position == getItemCount() - 2) {
            holder.image.setBorderWidth(0f);
            holder.label.setText("");
            holder.image.setImageResource(R.drawable.ic_add_participant);
            holder.itemType = 1;
        } else if (position == getItemCount() - 1) {
            holder.image.setBorderWidth(0f);
            holder.label.setText("");
            holder.image.setImageResource(expanded ? R.drawable.ic_contact_top : R.drawable.ic_contact_bottom);
            holder.itemType = 2;
        } else {
            final ContactProfile item = items.get(position);
            holder.image.setBorderWidth(1.0F);
            holder.label.setText(item.getName());
            // Delete buttons show only while expanded, and a click on the tile itself does nothing
            // for itemType 0.
            holder.deleteButton.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the entry at the position captured at bind time, then refreshes and
                    // resizes the grid.
                    items.remove(position);
                    updateHeight();
                }
            });
            holder.itemType = 0;
            ImageLoader.loadImage(item.getId(), holder.image);
        }
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.conference_detail_pplist_item, parent, false);
        return new ImageHolder(v);
    }

    public void setItems(ArrayList<ContactProfile> items) {
        this.items.clear();
        this.items.addAll(items);
        updateHeight();
    }

    public void setListener(AddListener listener) {
        this.listener = listener;
    }

    /**
     * Converts each contact into a DialinRequest of name and phone, in list order.
     */
    public ItemArray toModel() {
        ItemArray array = new ItemArray();
        for (int i = 0; i < items.size(); i++) {
            array.put(new DialinRequest(items.get(i).getName(), items.get(i).getPhone()));
        }
        return array;
    }

    // An empty list shows only the add button; otherwise add and expand buttons follow the items
    @Override
    public int getItemCount() {
        int count = super.getItemCount();
        if (count == 0)
            count += 1;
        else
            count += 2;
        return count;
    }

    public interface AddListener {

        void onAddClick();
    }

    protected class ImageHolder extends BaseViewHolder {

        public RoundedImageView image;
        public TextView label;
        public View deleteButton;
        /**
         * Holds 0 for a contact, 1 for the add tile and 2 for the toggle tile. It is set on every
         * bind and read in onClick.
         */
        public int itemType = 0;

        public ImageHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            image = (RoundedImageView) itemView.findViewById(R.id.participant_image);
            label = (TextView) itemView.findViewById(R.id.tv_image_label);
            deleteButton = itemView.findViewById(R.id.delete_button);
        }

        @Override
        public void onClick(View v) {
            if (itemType == 1) {//add person
                if (listener != null)
                    listener.onAddClick();
            } else if (itemType == 2) {//view more
                // Toggling only refreshes the grid. The height is not recomputed because the tile
                // count stays the same.
                expanded = !expanded;
                ImageGridAdapter.this.notifyDataSetChanged();
            }
        }
    }
}

/*
 * Supplies the folder list for a picker, with one extra row at the top that stands for the images
 * of all folders together. Position 0 is that combined row, and position i maps to folders[i-1].
 * One selected position is kept and shown by a check indicator. Each row view keeps a ViewHolder
 * in its tag, and getView reuses it when the view is recycled.
 */
package com.multi.imageselector.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.pridarix.R;
import com.multi.imageselector.model.Folder;

import java.util.ArrayList;
import java.util.List;

public class FolderAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater inflater;

    private List<Folder> folders = new ArrayList<>();
    /**
     * The selected adapter position, where 0 means the combined row, so folder k in the list is
     * selected at k+1.
     */
    int selectedPosition = 0;

    public FolderAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context.getResources().getDimensionPixelOffset(R.dimen.folder_cover_size);
    }

    /**
     * Sums the image counts of all folders, for example 3 and 5 images give 8; an empty list gives
     * 0.
     */
    private int getTotalImageCount() {
        int count = 0;
        if (this.folders != null && folders.size() > 0) {
            for (Folder folder : folders) {
                count += folder.images.size();
            }
        }
        return count;
    }

    @Override
    public int getCount() {
        // One more than the folder count because of the combined row, so an empty list still shows
        // one row.
        return folders.size() + 1;
    }

    @Override
    public Folder getItem(int i) {
        // Row 0 has no Folder and returns null, so callers must check for it before using the
        // result.
        if (i == 0) return null;
        return folders.get(i - 1);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * A non-empty list is kept as given, not copied; null or empty clears the held list, which may
     * be one a caller passed earlier.
     */
    public void setFolders(List<Folder> folders) {
        if (folders != null && folders.size() > 0)
            this.folders = folders;
        else
            this.folders.clear();
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        // Returns early when nothing changed, to avoid redrawing the list.
        if (selectedPosition == position) return;
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new view is inflated only when none is recycled; a recycled view gets its holder back
        // from the tag that the ViewHolder constructor set.
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_folder, viewGroup, false);
            holder = new ViewHolder(view);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (holder != null) {
            if (i == 0) {
                holder.nameView.setText("所有图片");
                holder.countView.setText(getTotalImageCount() + "张");
                // The combined row borrows the first folder's cover and loads no image when there
                // are no folders.
                if (folders.size()>0) {
                    Folder f = folders.get(0);
                    Glide.with(holder.cover.getContext())
                            .load("file://" + f.cover.path)
                            .placeholder(R.drawable.crop_imageview_bg)
                            .transform(new RoundedCorners(20))
                            .centerCrop()
                            .into(holder.cover);
                }
            } else {
                holder.bind(getItem(i));
            }
            // Both branches set the visibility, because a recycled view may still show the
            // indicator from an earlier row.
            if (selectedPosition == i) {
                holder.checkView.setVisibility(View.VISIBLE);
            } else {
                holder.checkView.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * Caches the four child views of a row and stores itself in the row's tag so recycled rows
     * skip the lookups.
     */
    class ViewHolder {
        ImageView cover;
        TextView nameView;
        TextView countView;
        ImageView checkView;

        ViewHolder(View view) {
            cover = (ImageView) view.findViewById(R.id.cover);
            nameView = (TextView) view.findViewById(R.id.name);
            countView = (TextView) view.findViewById(R.id.size);
            checkView = (ImageView) view.findViewById(R.id.indicator);
            view.setTag(this);
        }

        void bind(Folder data) {
            nameView.setText(data.name);
            // The count text is the number of images followed by a unit suffix.
            countView.setText(data.images.size() + "张");
            Glide.with(cover.getContext())
                    .load("file://" + data.cover.path)
                    .placeholder(R.drawable.crop_imageview_bg)
                    .transform(new RoundedCorners(20))
                    .centerCrop()
                    .into(cover);
        }
    }
}

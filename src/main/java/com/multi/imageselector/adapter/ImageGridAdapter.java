/*
 * Fills an image grid, with an optional camera cell at position 0 that shifts every image one
 * place right. Two view types keep camera and image cells apart when views are recycled. Selection
 * is a list of Image objects, matched through Image.equals, which compares paths and ignores case.
 * Cells stay MATCH_PARENT until setItemSize gives a square size, and thumbnails load only after
 * that.
 */
package com.multi.imageselector.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pridarix.R;
import com.multi.imageselector.model.Image;

import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    /**
     * One shared params object is applied to every cell whose height differs from itemSize.
     */
    private AbsListView.LayoutParams layoutParams;
    /**
     * Zero until setItemSize is called, and bind loads no thumbnails while it is zero.
     */
    private int itemSize;

    private List<Image> images = new ArrayList<>();

    private boolean showCamera = true;
    private boolean showCheckBox = true;

    /**
     * contains and remove depend on Image.equals, so a different Image object with the same path
     * counts as selected.
     */
    private final List<Image> selectedImages = new ArrayList<>();

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is used only for position 0 while the camera cell is shown.
        if (showCamera && position == 0) return 0;
        return 1;
    }

    public ImageGridAdapter(Context context, boolean showCamera) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.showCamera = showCamera;
        layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
    }

    /**
     * Linear search that returns the first image whose path matches ignoring case, or null.
     */
    private Image findImageByPath(String path) {
        if (this.images != null && images.size() > 0) {
            for (Image i : images) {
                if (i.path.equalsIgnoreCase(path))
                    return i;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        if (showCamera)
            return images.size() + 1;
        return images.size();
    }

    @Override
    public Image getItem(int i) {
        // With the camera shown, position 3 returns images[2]; position 0 returns null.
        if (showCamera) {
            if (i == 0) {
                return null;
            }
            return images.get(i - 1);
        } else {
            return images.get(i);
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    /**
     * Selecting the same image again removes it, so each call flips its state.
     */
    public void toggleSelection(Image image) {
        if (selectedImages.contains(image)) {
            selectedImages.remove(image);
        } else {
            selectedImages.add(image);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        int type = getItemViewType(i);
        if (type == 0) {
            // The camera cell is inflated fresh on every call, and the recycled view is ignored.
            view = inflater.inflate(R.layout.list_item_camera, viewGroup, false);
        } else if (type == 1) {
            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_image, viewGroup, false);
                holder = new ViewHolder(view);
            } else {
                holder = (ViewHolder) view.getTag();
                // A recycled view without a holder tag is replaced by a newly inflated image cell.
                if (holder == null) {
                    view = inflater.inflate(R.layout.list_item_image, viewGroup, false);
                    holder = new ViewHolder(view);
                }
            }
            if (holder != null) {
                holder.bind(getItem(i));
            }
        }

        // Gives each cell the square size, for example 240 by 240 once itemSize is 240, and skips
        // the call when the height already matches.
        if (((AbsListView.LayoutParams) view.getLayoutParams()).height != itemSize) {
            view.setLayoutParams(layoutParams);
        }
        return view;
    }

    /**
     * Clears the selection before swapping the list. A non-empty list is kept as given; null or
     * empty clears the held list.
     */
    public void setImages(List<Image> images) {
        selectedImages.clear();
        if (images != null && images.size() > 0)
            this.images = images;
        else
            this.images.clear();
        notifyDataSetChanged();
    }

    /**
     * Call after setImages, which clears the selection and provides the images searched here.
     * Paths with no match are skipped.
     */
    public void selectImages(ArrayList<String> image_list) {
        for (String s : image_list) {
            Image image = findImageByPath(s);
            if (image != null)
                selectedImages.add(image);
        }
        if (selectedImages.size() > 0)
            notifyDataSetChanged();
    }

    /**
     * Builds new square params so later getView calls resize cells, then redraws.
     */
    public void setItemSize(int size) {
        if (itemSize == size) return;
        itemSize = size;
        layoutParams = new AbsListView.LayoutParams(itemSize, itemSize);
        notifyDataSetChanged();
    }

    public void setShowCamera(boolean b) {
        if (showCamera == b) return;

        showCamera = b;
        notifyDataSetChanged();
    }

    /**
     * Does not refresh the grid; the change shows the next time cells are bound.
     */
    public void setShowCheckBox(boolean b) {
        showCheckBox = b;
    }

    class ViewHolder {
        ImageView thumbnail;
        ImageView checkBox;

        ViewHolder(View view) {
            thumbnail = (ImageView) view.findViewById(R.id.image);
            checkBox = (ImageView) view.findViewById(R.id.checkmark);
            view.setTag(this);
        }

        void bind(Image image) {
            // The camera position gives null and is skipped.
            if (image == null) return;
            // show checkBox
            if (showCheckBox) {
                checkBox.setVisibility(View.VISIBLE);
                if (selectedImages.contains(image)) {
                    checkBox.setImageResource(R.drawable.btn_selected);
                } else {
                    checkBox.setImageResource(R.drawable.btn_unselected);
                }
            } else {
                checkBox.setVisibility(View.GONE);
            }
            // load image
            if (itemSize > 0) {
                Glide.with(thumbnail.getContext())
                        .load("file://" + image.path)
                        .placeholder(R.drawable.crop_imageview_bg)
                        .centerCrop()
                        .into(thumbnail);
            }
        }
    }
}

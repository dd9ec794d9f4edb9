/*
 * Pages through the segments of a SubtitleTrack, building a full-size PhotoView per page and
 * loading the segment's text value into it through Glide. Taps on any photo reach the adapter's
 * onViewTap, which forwards them to the single listener from setOnPhotoTapListener. destroyItem
 * clears the tap listener before removing the view. setAlbum does not notify, so the caller calls
 * notifyDataSetChanged after it.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Priority;
import uk.co.senab.photoview.PhotoView;
import com.pridarix.R;
import com.pridarix.model.SubtitleTrack;

public class PhotoPagerAdapter extends PagerAdapter implements uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener {

    /**
     * One options object is shared by every page: center crop, the same drawable for placeholder
     * and error, and high request priority.
     */
    private final com.bumptech.glide.request.RequestOptions requestOptions = new com.bumptech.glide.request.RequestOptions().centerCrop()
            .placeholder(R.drawable.img_photo_placeholder).error(R.drawable.img_photo_placeholder).priority(Priority.HIGH);

    private Context context;
    private SubtitleTrack album;
    private View.OnClickListener tapListener;

    public PhotoPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        if (tapListener != null)
            tapListener.onClick(view);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        PhotoView photoView = (PhotoView) view;

        photoView.setOnViewTapListener(null);

        container.removeView(view);
    }

    @Override
    public int getCount() {
        // A null album gives zero pages, so instantiateItem is never asked for a position before
        // setAlbum.
        return album == null ? 0 : album.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the PhotoView itself as the page key, so identity comparison is
        // enough.
        return (view == object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PhotoView photoView = new PhotoView(context);
        photoView.setOnViewTapListener(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        photoView.setLayoutParams(layoutParams);

        SubtitleTrack.Segment photoItem = getPhotoItem(position);
        // With no segment, Glide is not called and the page stays blank, without even the
        // placeholder.
        if (photoItem != null)
            com.bumptech.glide.Glide.with(context).load(photoItem.text)
                    .apply(requestOptions)
                    .into(photoView);

        container.addView(photoView);
        return photoView;
    }

    public SubtitleTrack.Segment getPhotoItem(int position) {
        return album == null ? null : album.getSegment(position);
    }

    public void setAlbum(SubtitleTrack album) {
        this.album = album;
    }

    public void setOnPhotoTapListener(View.OnClickListener listener) {
        tapListener = listener;
    }
}

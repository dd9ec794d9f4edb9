/*
 * Shows a room cover image and an overlay mask that passes its clicks to a caller-supplied
 * listener. The constructor inflates the layout, binds both views and calls setMaskVisible(true),
 * which hides the mask. setCover and setChangeCoverListener then act only on those two bound
 * views.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pridarix.R;
import com.pridarix.util.ImageLoader;

public class RoomCoverView extends RelativeLayout {
    private ImageView coverImage;
    private View maskView;

    public RoomCoverView(Context context) {
        super(context);
        // Passing attachToRoot true adds the inflated views directly under this layout, so the
        // findViewById calls below resolve inside it.
        LayoutInflater.from(context).inflate(R.layout.room_head_widget, this, true);
        coverImage = findViewById(R.id.face_widget_gradle_iv_icon);
        maskView = findViewById(R.id.imgBlackMask);
        setMaskVisible(true);
    }

    /**
     * On API 21 and later the drawable is resolved against the current theme. Older releases lack
     * that overload and fall back to the theme-less call.
     */
    protected Drawable loadDrawable(int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getContext().getResources().getDrawable(resId, getContext().getTheme());
        } else {
            return getContext().getResources().getDrawable(resId);
        }
    }

    /**
     * The flag is inverted: true sets the mask GONE and false makes it VISIBLE, so the
     * change-cover listener can only be tapped while showCover is false.
     */
    public void setMaskVisible(boolean showCover) {
        maskView.setVisibility(showCover ? View.GONE : View.VISIBLE);
    }

    public void setCover(String url) {
        // The theme-aware default cover drawable is handed to ImageLoader together with the URL
        // and the target view.
        ImageLoader.loadImage(url, coverImage, loadDrawable(R.drawable.ave_default_cover));
    }

    public void setChangeCoverListener(OnClickListener l) {
        maskView.setOnClickListener(l);
    }
}

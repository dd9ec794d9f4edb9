/*
 * Row view that inflates an avatar and three text lines into itself, exposes a setter for each
 * line, and hands out the avatar view so callers can load an image into it.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.R;

public class ItemPersonInfoView extends LinearLayout {

    private ImageView avatarView;

    private TextView titleView, subtitleView, thirdTitleView;

    public ItemPersonInfoView(Context context, AttributeSet attr) {
        super(context, attr);

        // With a non-null root and no attach flag, inflate attaches the layout to this view, so
        // the lookups below find its children.
        LayoutInflater.from(context).inflate(R.layout.item_person_info, this);

        avatarView = findViewById(R.id.avatar);
        titleView = findViewById(R.id.title);
        subtitleView = findViewById(R.id.subtitle);
        thirdTitleView = findViewById(R.id.third_title);
    }

    public ImageView getAvatarView() {
        return avatarView;
    }

    /**
     * Puts the drawable on the left of the subtitle at its intrinsic size; 0 removes it.
     */
    public void setSubIcon(int resId) {
        subtitleView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    public void setSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
    }

    public void setThirdTitle(String thirdTitle) {
        thirdTitleView.setText(thirdTitle);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}

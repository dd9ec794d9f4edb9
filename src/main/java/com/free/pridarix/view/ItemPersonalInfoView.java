/*
 * Inflates a personal-info row into an opaque white FrameLayout and fills its avatar, title and
 * subtitle from XML attributes. Inflation has to come before the findViewById calls so the child
 * views exist. The styled attributes are read and their TypedArray recycled before any value is
 * applied. The setters later change single text views, and the third line is set only through
 * setThirdTitle.
 */
package com.free.pridarix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.R;

public class ItemPersonalInfoView extends FrameLayout {

    private ImageView avatarImageView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView thirdTitleView;

    public ItemPersonalInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFFFFFFF);

        LayoutInflater.from(context).inflate(R.layout.layout_item_personal_info, this, true);
        avatarImageView = findViewById(R.id.avatar_imageview);
        titleView = findViewById(R.id.title_textview);
        subtitleView = findViewById(R.id.subtitle_textview);
        thirdTitleView = findViewById(R.id.third_textview);

        // getString gives null for an absent attribute and getResourceId falls back to 0, so a row
        // declared without them shows empty texts.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ItemPersonalInfoView);
        String title = typedArray.getString(R.styleable.ItemPersonalInfoView_item_title);
        String subtitle = typedArray.getString(R.styleable.ItemPersonalInfoView_item_subtitle);
        String label = typedArray.getString(R.styleable.ItemPersonalInfoView_item_label);
        int avatarResId = typedArray.getResourceId(R.styleable.ItemPersonalInfoView_item_avatar, 0);
        typedArray.recycle();


        avatarImageView.setImageResource(avatarResId);
        titleView.setText(title);
        subtitleView.setText(subtitle);
    }

    /**
     * Hands out the ImageView itself so callers can set the avatar by means other than a resource
     * id.
     */
    public ImageView getAvatarImageView() {
        return avatarImageView;
    }

    public void setSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
    }

    public void setThirdTitle(String third) {
        thirdTitleView.setText(third);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

}

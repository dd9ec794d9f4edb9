/*
 * Group title header that shows a user avatar and name. It exposes the avatar ImageView so callers
 * can load into it, forwards avatar clicks to a caller listener, and sets the name text.
 */
package com.pridarix.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.R;

public class ModuleListHeader extends LinearLayout {
    private ImageView avatarView;
    private TextView userNameView;

    public ModuleListHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.group_title, this);
        avatarView = findViewById(R.id.ivUserFace);
        userNameView = findViewById(R.id.tvUserName);
    }

    /**
     * Returns the bound view itself, so callers can load an image into it or change it directly.
     */
    public ImageView getAvatarImageView() {
        return avatarView;
    }

    public void setOnAvatarClickListener(OnClickListener l) {
        avatarView.setOnClickListener(l);
    }

    public void setUserName(String userName) {
        userNameView.setText(userName);
    }
}
